package com.dalromex.fonup.contacts;

import android.content.Intent;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {
	private Phone mPhone;
	private long mId;

	@Before
	public void setUp() {
		mPhone = Phone.start();
		mPhone.addContact("Ann Kowalska", "221234567");
		mId = mPhone.addContact("Sam Lee", "+48601234567");
		for (int i = 0; i < 2; i++) {
			VippieApplication.getCallLog().add(SipUri.create("fonup48601234567", "gsm.example", "601234567", ""), i, 30 + i, new Date(1700000000000L + i * 60000L));
		}
		Intent intent = new Intent(mPhone.top(), ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", mId);
		mPhone.top().startActivity(intent);
		mPhone.settle();
	}

	@Test
	public void aContactIsDeletedFromThePhoneBook() {
		String screen = mPhone.act("tap contact_info_delete");
		assertTrue(screen, screen.contains("\"Delete Sam Lee from the phone book?\""));
		screen = mPhone.act("tap button1");
		assertFalse(screen, screen.contains("ContactInfoActivity"));
		assertNull(VippieApplication.getContactsRepository().fetch("601234567", true));
		assertEquals(1, VippieApplication.getContactsRepository().fetch().length);
	}

	@Test
	public void theContactsCallsAreListedAndRemoved() {
		String screen = mPhone.screen();
		assertTrue(screen, screen.contains("\"0:31\"") && screen.contains("\"0:30\""));
		assertFalse(screen, screen.contains("calllog_remove_ib"));
		mPhone.act("tap contact_info_calls_log_edit");
		screen = mPhone.act("tap calllog_remove_ib#0");
		assertTrue(screen, !screen.contains("\"0:31\"") && screen.contains("\"0:30\""));
		assertEquals(1, VippieApplication.getCallLog().fetch().length);
	}
}
