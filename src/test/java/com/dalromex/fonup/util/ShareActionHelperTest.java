package com.dalromex.fonup.util;

import android.content.Intent;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.recharge.RechargeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareActionHelperTest {

	private int mRegistered;

	@Test
	public void aShareWaitsForSipRegistration() {
		ShadowPJSIPWrapper.registers(403);
		Phone phone = RechargeActivityTest.registered("601700041");
		ShareActionHelper helper = new ShareActionHelper(phone.top(), new ShareActionHelper.IShareActionHelper() {
			public void onRegistered() {
				mRegistered++;
			}
		});
		helper.handleShareFromIntentIfProvided(new Intent(Intent.ACTION_SEND_MULTIPLE));
		assertFalse(phone.act("wait 1").contains("Waiting for registration"));
		helper.handleShareFromIntentIfProvided(new Intent(Intent.ACTION_SEND));
		assertTrue(phone.act("wait 1").contains("Waiting for registration"));
		ShadowPJSIPWrapper.registers(200);
		VippieApplication.register();
		assertFalse(phone.act("wait 1").contains("Waiting for registration"));
		assertEquals(1, mRegistered);
	}
}
