/*
 * Opens the info screen of Sam Lee, who has two logged calls, and checks deleting the contact and
 * listing and removing those calls. setUp logs two calls, of types 0 and 1 and lasting 30 and 31,
 * under the prefixed form of his number, then opens the second contact in name order.
 */
package com.dalromex.fonup.contacts;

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

	@Before
	public void setUp() {
		mPhone = RegisteredPhone.start();
		mPhone.addContact("Ann Kowalska", "221234567");
		mPhone.addContact("Sam Lee", "+48605100301");
		for (int i = 0; i < 2; i++) {
			VippieApplication.getCallLog().add(SipUri.create("fonup48605100301", "gsm.example", "605100301", ""), i, 30 + i, new Date(1700000000000L + i * 60000L));
		}
		mPhone.act("tap dialer_bottom_contacts");
		mPhone.act("item contacts_list_contacts 1");
	}

	@Test
	public void aContactIsDeletedFromThePhoneBook() {
		String screen = mPhone.act("tap contact_info_delete");
		assertTrue(screen, screen.contains("\"Delete Sam Lee from the phone book?\""));
		// button1 is the dialog's positive button, which confirms the deletion.
		screen = mPhone.act("tap button1");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactsActivity"));
		assertFalse(screen, screen.contains("Sam Lee"));
		assertNull(VippieApplication.getContactsRepository().fetch("605100301", true));
		// Only Ann Kowalska remains in the phone book.
		assertEquals(1, VippieApplication.getContactsRepository().fetch().length);
	}

	@Test
	public void theContactsCallsAreListedAndRemoved() {
		String screen = mPhone.screen();
		// Durations show as m:ss, so 30 appears as 0:30; remove buttons appear only after the edit
		// button is tapped.
		assertTrue(screen, screen.contains("\"0:31\"") && screen.contains("\"0:30\""));
		assertFalse(screen, screen.contains("calllog_remove_ib"));
		mPhone.act("tap contact_info_calls_log_edit");
		// Row 0 is the newer call, 31 long, so it is the one removed from the log.
		screen = mPhone.act("tap calllog_remove_ib#0");
		assertTrue(screen, !screen.contains("\"0:31\"") && screen.contains("\"0:30\""));
		assertEquals(1, VippieApplication.getCallLog().fetch().length);
	}
}
