/*
 * Checks an incoming intent and, for a tel: number, builds a gateway SIP URI and passes it to
 * VippieApplication.makeGsmCall with the activity given at construction.
 */
package com.dalromex.fonup.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipServersManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Places the calls the phone hands to the app (call, dial or view of a tel: number) as paid
 * calls.
 */
public class NativeActionInterceptHelper {

	private final Activity mActivity;

	public NativeActionInterceptHelper(Activity activity) {
		mActivity = activity;
	}

	public void handleCallInterceptFromIntentIfProvided(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		if ((Intent.ACTION_CALL.equals(action) || Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action))
				&& data != null && "tel".equals(data.getScheme())) {
			// The scheme-specific part is the number as the sender gave it, e.g. "+48 601 234
			// 567"; it stays as the display name while the prepared form goes into the user part.
			String number = data.getSchemeSpecificPart();
			Log.d("NativeActionInterceptHelper: calling " + number);
			String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
			SipUri uri = SipUri.create(SipServersManager.GSM_CALL_PREFIX + preparedNumber, "", number, "");
			VippieApplication.makeGsmCall(mActivity, uri);
		}
	}
}
