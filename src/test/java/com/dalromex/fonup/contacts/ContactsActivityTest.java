package com.dalromex.fonup.contacts;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
	private Phone mPhone;

	@Before
	public void setUp() {
		mPhone = Phone.start();
		mPhone.addContact("Sam Lee", "+48601234567");
		mPhone.addContact("Ann Kowalska", "221234567", "501111222");
	}

	private String open(Intent intent) {
		mPhone.top().startActivity(intent);
		mPhone.settle();
		return mPhone.screen();
	}

	/** The highlighted ranges of a shown text, as "start-end" joined by spaces. */
	private String marks(String id) {
		Spanned text = (Spanned) ((TextView) mPhone.find(id)).getText();
		StringBuilder sb = new StringBuilder();
		for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
			sb.append(sb.length() == 0 ? "" : " ").append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span));
		}
		return sb.toString();
	}

	@Test
	public void listsThePhoneBookAndFiltersByNameKeysAndNumber() {
		String screen = open(new Intent(mPhone.top(), ContactsActivity.class));
		assertTrue(screen, screen.indexOf("\"Ann Kowalska\"") < screen.indexOf("\"Sam Lee\""));

		screen = mPhone.act("type contacts_activity_search lee");
		assertFalse(screen, screen.contains("Ann Kowalska"));
		assertEquals("4-7", marks("contacts_row_name"));

		mPhone.act("type contacts_activity_search 7 5");
		assertEquals("0-1 4-5", marks("contacts_row_name"));

		screen = mPhone.act("type contacts_activity_search 50");
		assertTrue(screen, screen.contains("contacts_row_number TextView \"501111222\""));
		assertEquals("0-2", marks("contacts_row_number"));
		screen = mPhone.act("type contacts_activity_search 486");
		assertTrue(screen, screen.contains("contacts_row_number TextView \"+48601234567\""));
		assertEquals("1-4", marks("contacts_row_number"));

		screen = mPhone.act("type contacts_activity_search 999");
		assertFalse(screen, screen.contains("contacts_row_name"));
		screen = mPhone.act("tap contacts_invite");
		assertTrue(screen, screen.contains("tel:999#Intent;action=com.android.contacts.action.SHOW_OR_CREATE_CONTACT;B.com.android.contacts.action.FORCE_CREATE=true;end"));
	}

	@Test
	public void aTappedContactShowsItsNumbers() {
		open(new Intent(mPhone.top(), ContactsActivity.class));
		String screen = mPhone.act("item contacts_list_contacts 0");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactInfoActivity"));
		assertTrue(screen, screen.contains("contact_info_name TextView \"Ann Kowalska\""));
		assertTrue(screen, screen.contains("\"Home: 501111222\""));
		assertTrue(screen, screen.contains("\"Mobile: 221234567\""));
	}

	@Test
	public void aNumberIsPickedIntoTheMessageRecipient() {
		open(new Intent(mPhone.top(), com.dalromex.fonup.messages.MessagesActivity.class));
		String screen = mPhone.act("tap btn_pick_contact");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactsActivity"));
		mPhone.act("type contacts_activity_search 50");
		screen = mPhone.act("item contacts_list_contacts 0");
		assertTrue(screen, screen.contains("edt_recipient_number EditText \"501111222\""));
	}

	@Test
	public void theTransferPopupReturnsThePickedNumber() {
		Intent intent = new Intent(mPhone.top(), ContactsActivityPopup.class);
		ContactsActivity.setTypeFilter(intent, 0);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER, intent);
		mPhone.top().startActivityForResult(intent, 7);
		mPhone.settle();
		String screen = mPhone.act("item contacts_list_contacts 0");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactInfoActivityPopup"));
		assertFalse(screen, screen.contains("contact_info_calls_log_edit"));
		Activity info = mPhone.top();
		mPhone.act("item contact_info_numbers 0");
		SipUri uri = shadowOf(info).getResultIntent().getParcelableExtra("uri");
		assertEquals("fonup501111222", uri.getUser());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
	}
}
