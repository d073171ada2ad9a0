package com.dalromex.fonup.sms;

import android.content.IntentFilter;
import android.telephony.SmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmsBroadcastReceiverTest {

	@Test
	public void onlyTheServicesSmsReachTheListeners() {
		Phone phone = Phone.start();
		final List<String> bodies = new ArrayList<String>();
		SmsBroadcastReceiver receiver = new SmsBroadcastReceiver();
		receiver.addIncomingSmsListener(new SmsBroadcastReceiver.IncomingSmsLisener() {
			public void onIncomingSms(SmsMessage[] messages) {
				bodies.add(messages[0].getMessageBody());
			}
		});
		RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter(SmsBroadcastReceiver.SMS_RECEIVED));
		phone.deliverSms("+48500100200", "Twoj kod FONup to: 1111");
		phone.deliverSms("FONup", "Twoj kod FONup to: 1234");
		assertEquals("[Twoj kod FONup to: 1234]", bodies.toString());
	}
}
