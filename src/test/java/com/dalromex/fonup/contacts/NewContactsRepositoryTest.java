/*
 * Checks the repository that reads the phone book: numbers and IM handles per contact, lookup by
 * several number forms, the contact returned for an unknown number, searches by name and number,
 * the last id, and a server-sent login stored as a contact's handle. setUp saves Ann with two
 * numbers and Lee with one, inserts a Jabber IM row straight into the Data table, and takes the
 * repository from the application.
 */
package com.dalromex.fonup.contacts;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.contacts.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewContactsRepositoryTest {
	private NewContactsRepository mRepository;
	private long mAnn;
	private long mLee;

	@Before
	public void setUp() {
		Phone phone = Phone.start();
		mAnn = phone.addContact("Ann Kowalska", "+48221234567", "601234567");
		mLee = phone.addContact("Lee Annis", "501111222");
		ContentValues im = new ContentValues();
		// The IM row uses raw contact id mLee + 100, and the test expects it among Lee's phones.
		im.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(mLee + 100));
		im.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
		im.put(Im.DATA, "lee@jabber.org");
		im.put(Im.PROTOCOL, Integer.valueOf(Im.PROTOCOL_JABBER));
		VippieApplication.getContentResolverStatic().insert(ContactsContract.Data.CONTENT_URI, im);
		mRepository = (NewContactsRepository) VippieApplication.getContactsRepository();
	}

	private static String phones(Contact contact) {
		StringBuilder sb = new StringBuilder();
		for (Contact.Phone phone : contact.getPhones()) {
			sb.append(sb.length() == 0 ? "" : " ").append(phone.getUri().getUriString()).append('/').append(phone.getType());
		}
		return sb.toString();
	}

	@Test
	public void readsContactsWithTheirNumbersAndHandles() {
		Contact[] contacts = mRepository.fetch();
		assertEquals(2, contacts.length);
		// contacts[0] is Ann, whose second saved number has type 2 and is listed first.
		assertEquals("601234567/2 +48221234567/3", phones(contacts[0]));
		assertEquals("501111222/3 lee@jabber.org/5", phones(mRepository.fetch(mLee, true)));
		// Both the prefixed form and the 00 international form find the contact saved in national
		// or + form.
		assertEquals(mAnn, mRepository.fetch("fonup48601234567", true).getId());
		assertEquals(mAnn, mRepository.fetch("0048221234567", true).getId());
		assertNull(mRepository.fetch("700800900", true));

		// With false, an unknown number yields a contact with id -1, named and numbered
		// +48700800900 with type -1; with true, 700800900 gives null.
		Contact unknown = mRepository.fetch("fonup48700800900", false);
		assertEquals(-1, unknown.getId());
		assertEquals("+48700800900", unknown.getDisplayName());
		assertEquals("+48700800900/-1", phones(unknown));

		// fetchByName also matches inside names, so Ann finds Ann Kowalska and Lee Annis.
		assertEquals("[" + mAnn + ", " + mLee + "]", Arrays.toString(mRepository.fetchByName("Ann")));
		// 4822 matches inside +48221234567, so only Ann is returned.
		assertEquals("[" + mAnn + "]", Arrays.toString(mRepository.fetchByNumber("4822")));
		// Lee was added last, so his id is the last id.
		assertEquals(mLee, mRepository.getLastId());
	}

	@Test
	public void anEmptyPhoneBookHasNoLastId() {
		mRepository.delete(mRepository.fetch(mAnn, true));
		mRepository.delete(mRepository.fetch(mLee, true));
		// An empty phone book gives -1.
		assertEquals(-1, mRepository.getLastId());
	}

	@Test
	public void aServerSentLoginBecomesTheContactsHandle() {
		// The JSON pairs id mLee and number 48501111222 with l 510002; afterwards 510002 is a type
		// 6 phone of Lee, marks him as an app user, and finds him by lookup.
		new VippieContactsRepository().onNewToAdd("{\"phones\":[{\"id\":" + mLee + ",\"n\":48501111222,\"l\":510002,\"os\":\"and\"}]}");
		AndroidContact lee = (AndroidContact) mRepository.fetch(mLee, true);
		assertEquals("501111222/3 lee@jabber.org/5 510002/6", phones(lee));
		assertTrue(lee.hasVippieId());
		assertEquals(mLee, mRepository.fetch("510002", true).getId());
	}
}
