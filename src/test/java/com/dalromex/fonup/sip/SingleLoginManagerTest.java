/*
 * Starts a registered phone and checks two things. Registration sends an INFO with an app instance
 * id to the account's own address. When a far end logs this device out, the toast comes at once
 * but the unregistration follows only after about five seconds.
 */
package com.dalromex.fonup.sip;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SingleLoginManagerTest {

	/** Once registered the app tells the account's other devices (its own INFO comes back and is ignored); another device (the far end's otherdevice) logs it out after 5 s. */
	@Test
	public void anotherDeviceOfTheAccountLogsThisOneOut() {
		Phone phone = RegisteredPhone.start("48601234567");
		String logout = RuntimeEnvironment.getApplication().getString(R.string.logout_msg);
		// RECEIVED keeps the stack commands in order, so the last one is the INFO sent once
		// registration completed.
		String sent = ShadowPJSIPWrapper.RECEIVED.get(ShadowPJSIPWrapper.RECEIVED.size() - 1);
		assertTrue(sent.startsWith("info sip:48601234567@sip.example;lr;transport=tls <?xml"));
		assertTrue(sent.contains("<app_instance_id>"));
		assertFalse(logout.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(phone.act("otherdevice").contains("toast: " + logout));
		// 4000 ms is still inside the five-second delay and 5500 ms in all is past it, so
		// registration must hold at the first check and be gone at the second.
		phone.waitFor(4000);
		assertTrue(VippieApplication.getSipManager().isRegistered());
		phone.waitFor(1500);
		assertNull(phone.top());
		assertFalse(VippieApplication.getSipManager().isRegistered());
	}
}
