package com.dalromex.fonup.features.tellfriend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest {

	@Test
	public void invitesBySmsInTheMessagingApp() {
		Phone phone = Phone.start();
		phone.act("open com.dalromex.fonup.features.tellfriend.TellFriendActivity");
		String screen = phone.act("tap tell_friend_by_sms");
		assertTrue(screen, screen.contains("(the system opens outside the app: Intent { act=android.intent.action.SENDTO dat=smsto:"));
	}
}
