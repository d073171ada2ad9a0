/*
 * Checks that the invite screen sends its invitation as an SMS through the messaging app;
 * tellFriends() registers a number and reaches the invite screen from the contacts list filtered
 * to app users.
 */
package com.dalromex.fonup.features.tellfriend;

import com.dalromex.fonup.features.recharge.RechargeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest {

	/** The invite screen, as the contacts screen opens it when the app's own contacts are none. */
	public static Phone tellFriends(String number) {
		Phone phone = RechargeActivityTest.registered(number);
		phone.act("tap dialer_bottom_contacts");
		phone.act("tap contacts_activity_vippie_only");
		phone.act("tap contacts_invite");
		return phone;
	}

	@Test
	public void invitesBySmsInTheMessagingApp() {
		Phone phone = tellFriends("601700031");
		String screen = phone.act("tap tell_friend_by_sms");
		// The harness shows the started intent as its URI: a SENDTO action to smsto with the
		// invite text as the sms_body extra.
		assertTrue(screen, screen.contains("smsto:#Intent;action=android.intent.action.SENDTO;S.sms_body=Join%20me%20on%20FONup%20for%20free%20calls"));
	}
}
