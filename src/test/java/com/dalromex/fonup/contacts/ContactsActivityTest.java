/*
 * Covers the contacts screen of a registered phone: sorting, search by name, by keypad letters and
 * by number with highlighted matches, opening a contact, and picking a number for a message or a
 * call transfer. setUp saves Sam Lee with one number and Ann Kowalska with two, so the contacts
 * can be told apart by name and by number. marks reads the highlighted ranges straight from the
 * shown text.
 */
package com.dalromex.fonup.contacts;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
	private Phone mPhone;

	@Before
	public void setUp() {
		mPhone = RegisteredPhone.start();
		mPhone.addContact("Sam Lee", "+48601234567");
		mPhone.addContact("Ann Kowalska", "221234567", "501111222");
	}

	/** The highlighted ranges of a shown text, as "start-end" joined by spaces. */
	private String marks(String id) {
		// The cast needs the view to hold a Spanned text; each BackgroundColorSpan is one
		// highlighted match.
		Spanned text = (Spanned) ((TextView) mPhone.find(id)).getText();
		StringBuilder sb = new StringBuilder();
		for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
			sb.append(sb.length() == 0 ? "" : " ").append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
		}
		return sb.toString();
	}

	private void dial(String keys) {
		for (char key : keys.toCharArray()) {
			mPhone.act("tap dialpad_key_" + key);
		}
	}

	@Test
	public void listsThePhoneBookAndFiltersByNameKeysAndNumber() {
		String screen = mPhone.act("tap dialer_bottom_contacts");
		// Ann sorts before Sam.
		assertTrue(screen, screen.indexOf("\"Ann Kowalska\"") < screen.indexOf("\"Sam Lee\""));

		screen = mPhone.act("type contacts_activity_search lee");
		assertFalse(screen, screen.contains("Ann Kowalska"));
		// lee matches the surname in Sam Lee at characters 4 to 7.
		assertEquals("4-7", marks("contacts_row_name"));

		// The keys match word starts by keypad letters: S on 7 at 0-1 and L on 5 at 4-5.
		mPhone.act("type contacts_activity_search 7 5");
		assertEquals("0-1 4-5", marks("contacts_row_name"));
		// The two words ann and k leave Sam Lee out.
		screen = mPhone.act("type contacts_activity_search ann  k");
		assertFalse(screen, screen.contains("Sam Lee"));

		screen = mPhone.act("type contacts_activity_search 50");
		assertTrue(screen, screen.contains("contacts_row_number TextView \"501111222\""));
		// 50 matches the start of Ann's second number, highlighted at 0-2.
		assertEquals("0-2", marks("contacts_row_number"));
		screen = mPhone.act("type contacts_activity_search 486");
		assertTrue(screen, screen.contains("contacts_row_number TextView \"+48601234567\""));
		// 486 matches inside +48601234567 at 1-4, after the '+'.
		assertEquals("1-4", marks("contacts_row_number"));

		// With no match, no rows are shown, and the invite entry opens a create-contact intent for
		// the typed 999.
		screen = mPhone.act("type contacts_activity_search 999");
		assertFalse(screen, screen.contains("contacts_row_name"));
		screen = mPhone.act("tap contacts_invite");
		assertTrue(screen, screen.contains("tel:999#Intent;action=com.android.contacts.action.SHOW_OR_CREATE_CONTACT;B.com.android.contacts.action.FORCE_CREATE=true;end"));
	}

	@Test
	public void theListIsDetachedAgainAfterItWasAttachedAgain() {
		// Passes if nothing throws while the list is detached, attached again, given a null scroll
		// listener and detached once more.
		mPhone.act("tap dialer_bottom_contacts");
		ContactsList list = (ContactsList) mPhone.find("contacts_activity_list");
		ViewGroup parent = (ViewGroup) list.getParent();
		parent.removeView(list);
		parent.addView(list);
		list.setOnScrollListener(null);
		parent.removeView(list);
	}

	@Test
	public void aTappedContactShowsItsNumbers() {
		mPhone.act("tap dialer_bottom_contacts");
		String screen = mPhone.act("item contacts_list_contacts 0");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactInfoActivity"));
		assertTrue(screen, screen.contains("contact_info_name TextView \"Ann Kowalska\""));
		// addContact gives the first number the Mobile label and the second the Home label, as
		// these labels show.
		assertTrue(screen, screen.contains("\"Home: 501111222\""));
		assertTrue(screen, screen.contains("\"Mobile: 221234567\""));
	}

	@Test
	public void aNumberIsPickedIntoTheMessageRecipient() {
		mPhone.act("tap dialer_bottom_messages");
		mPhone.act("tap msg_threads_new");
		String screen = mPhone.act("tap btn_pick_contact");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactsActivity"));
		mPhone.act("type contacts_activity_search 50");
		screen = mPhone.act("item contacts_list_contacts 0");
		// Picking from the message screen fills the recipient with the matched number instead of
		// opening contact info.
		assertTrue(screen, screen.contains("edt_recipient_number EditText \"501111222\""));
	}

	@Test
	public void aCallIsTransferredToAPickedNumber() {
		// Dials a number outside the phone book, then transfers the call to Ann's first listed
		// number.
		dial("700800900");
		mPhone.act("tap dialpad_btn_dialer_call");
		mPhone.act("tap active_call_more");
		String screen = mPhone.act("tap active_call_transfer_call");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactsActivityPopup"));
		screen = mPhone.act("item contacts_list_contacts 0");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactInfoActivityPopup"));
		// The popup info screen has no edit button for the calls log.
		assertFalse(screen, screen.contains("contact_info_calls_log_edit"));
		mPhone.act("item contact_info_numbers 0");
		// The recorded transfer carries 501111222 as fonup48501111222, with country code 48.
		assertTrue(ShadowPJSIPWrapper.RECEIVED.toString(), ShadowPJSIPWrapper.RECEIVED.toString().contains("fonup48501111222@"));
	}
}
