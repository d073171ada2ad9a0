/*
 * Drives the calls log screen of a registered phone with text commands and reads the rendered
 * screen text back to check listing, filtering by kind, removal, and adding an unknown caller to
 * the phone book. setUp saves one contact and puts three calls of different kinds into the
 * application's call log before opening the log tab, so every test starts from the same three
 * rows. Row counts and order are read from the screen string, not from the log itself.
 */
package com.dalromex.fonup.callslog;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.RegisteredPhone;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallsLogActivityTest {
	private Phone mPhone;

	@Before
	public void setUp() {
		mPhone = RegisteredPhone.start();
		mPhone.addContact("Sam Lee", "+48605100301");
		// Types 0, 1 and 2 land at minutes 1, 2 and 3; the assertions below show them under
		// incoming, outgoing and missed, and only the first number matches a contact, so its row
		// reads Sam Lee.
		call("fonup48605100301", "605100301", 0, 1);
		call("fonup48221234567", "221234567", 1, 2);
		call("fonup48501234567", "501234567", 2, 3);
		mPhone.act("tap dialer_bottom_callslog");
	}

	private void call(String user, String name, int type, int minute) {
		// Each call lasts 30 and is dated minute times 60000 ms after a fixed base; the name
		// passed here is what the row shows when no contact matches.
		VippieApplication.getCallLog().add(SipUri.create(user, "gsm.example", name, ""), type, 30, new Date(1700000000000L + minute * 60000L));
	}

	private static int rows(String screen) {
		// Splitting on the duration view id gives one more piece than there are rows, so three
		// rows give four pieces; this relies on text following the last match, since split drops
		// trailing empty pieces.
		return screen.split("calllog_row_duration").length - 1;
	}

	@Test
	public void listsTheCallsByKind() {
		String screen = mPhone.screen();
		assertEquals(3, rows(screen));
		// The rows are newest first: minute 3 (501234567), then minute 2 (221234567), then minute
		// 1 (Sam Lee).
		assertTrue(screen, screen.indexOf("\"501234567\"") < screen.indexOf("\"221234567\"") && screen.indexOf("\"221234567\"") < screen.indexOf("\"Sam Lee\""));
		screen = mPhone.act("tap calls_log_missed");
		assertEquals(1, rows(screen));
		assertTrue(screen, screen.contains("\"501234567\""));
		screen = mPhone.act("tap calls_log_incoming");
		assertTrue(screen, rows(screen) == 1 && screen.contains("\"Sam Lee\""));
		screen = mPhone.act("tap calls_log_outgoing");
		assertTrue(screen, rows(screen) == 1 && screen.contains("\"221234567\""));
	}

	@Test
	public void removesACallAndClearsAKind() {
		// Index #1 is the second row in newest-first order, the outgoing call to 221234567 at
		// minute 2.
		String screen = mPhone.act("tap calllog_remove_ib#1");
		assertEquals(2, rows(screen));
		assertFalse(screen, screen.contains("221234567"));
		mPhone.act("tap calls_log_missed");
		// Clearing while the missed filter is shown removes only the missed call, so Sam Lee's
		// incoming call is still listed under all.
		assertEquals(0, rows(mPhone.act("tap calls_log_clear")));
		screen = mPhone.act("tap calls_log_all");
		assertTrue(screen, rows(screen) == 1 && screen.contains("\"Sam Lee\""));
		assertEquals(0, rows(mPhone.act("tap calls_log_clear")));
	}

	@Test
	public void anUnknownNumberIsAddedToThePhoneBook() {
		// Holding the newest row opens contact info for the unknown missed caller, whose number is
		// shown in + form as +48501234567.
		String screen = mPhone.act("hold calllog_row_duration#0");
		assertTrue(screen, screen.contains("contact_info_name TextView \"+48501234567\""));
		screen = mPhone.act("tap contact_info_add");
		assertTrue(screen, screen.contains("\"Create new contact\""));
		screen = mPhone.act("item select_dialog_listview 0");
		// The insert intent carries the number URL-encoded, with %2B for the '+'.
		assertTrue(screen, screen.contains("content://com.android.contacts/contacts#Intent;action=android.intent.action.INSERT;S.phone=%2B48501234567;end"));

		mPhone.act("tap contact_info_add");
		screen = mPhone.act("item select_dialog_listview 1");
		assertTrue(screen, screen.contains("content://com.android.contacts/contacts#Intent;action=android.intent.action.PICK;end"));
		// Picking an existing contact leads to an edit intent on that contact, carrying the number
		// to add.
		screen = mPhone.act("pick content://com.android.contacts/contacts/1");
		assertTrue(screen, screen.contains("content://com.android.contacts/contacts/1#Intent;action=android.intent.action.EDIT;S.phone=%2B48501234567;end"));
	}
}
