/*
 * Listens for the activation SMS, extracts the code with the same regex as the inbox scan, and
 * sends it inside the app as a broadcast.
 */
package com.dalromex.fonup.activation;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dalromex.fonup.sms.SmsBroadcastReceiver;
import com.jalvatra.util.Log;

/**
 * Takes the activation code out of an incoming SMS from the activation sender (filtered by
 * SmsBroadcastReceiver) and rebroadcasts it inside the app as ACTIVATION_CODE_ACTION.
 */
public class ActivationCodeFromSmsBroadcastReceiver extends SmsBroadcastReceiver {

	public static final String ACTIVATION_CODE_ACTION = "com.dalromex.fonup.ACTIVATION_CODE";
	public static final String ACTIVATION_CODE = "activation_code";

	@Override
	protected void onIncomingSms(Context context, SmsMessage[] messages) {
		// The parts of a multipart message are joined before the code is searched.
		StringBuilder text = new StringBuilder();
		for (SmsMessage message : messages) {
			text.append(message.getMessageBody());
		}
		String code = ActivationCodeFromSms.findActivationCode(text.toString());
		// The code is logged even when it is null.
		Log.i("ActivationCodeFromSmsBroadcastReceiver: activation code " + code);
		if (code != null) {
			Intent intent = new Intent(ACTIVATION_CODE_ACTION);
			// Setting the package keeps the broadcast inside this app.
			intent.setPackage(context.getPackageName());
			intent.putExtra(ACTIVATION_CODE, code);
			context.sendBroadcast(intent);
		}
	}
}
