/*
 * Checks how ContactNumbers labels and counts a contact's numbers of mixed types, and which number
 * it picks as current.
 */
package com.dalromex.fonup.contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactNumbersTest {

	@Test
	public void labelsTheRegularNumbersByType() {
		AndroidContact contact = new AndroidContact();
		AndroidContact.addPhone(contact, "510001@sip.example", 1);
		AndroidContact.addPhone(contact, "221234567", 2);
		AndroidContact.addPhone(contact, "601234567", 3);
		AndroidContact.addPhone(contact, "ann@jabber.org", 5);
		AndroidContact.addPhone(contact, "510001", 6);
		AndroidContact.addPhone(contact, "123", -1);
		ContactNumbers numbers = new ContactNumbers();
		numbers.init(RuntimeEnvironment.getApplication(), contact, ContactNumbers.ALL);
		// The type 1 SIP address is labelled Call for free, the type 5 handle is left out of ALL,
		// and type 6 and the unknown type -1 both read Other.
		assertEquals("[Call for free, Home: 221234567, Mobile: 601234567, Other: 510001, Other: 123]", Arrays.toString(numbers.getLabels()));
		// getUri follows the label order, so index 2 is the Mobile number.
		assertEquals("601234567", numbers.getUri()[2].getUriString());

		// REGULAR counts five of the six numbers, and XMPP counts none here.
		assertEquals(5, ContactNumbers.getNumbersCount(contact, ContactNumbers.REGULAR));
		assertEquals(0, ContactNumbers.getNumbersCount(contact, ContactNumbers.XMPP));
		assertEquals("221234567", ContactNumbers.getCurrentUri(contact, ContactNumbers.ALL).getUriString());
		// The current number is the SIP one with type 1; without SIP the choice is type 2, and
		// getCurrentUri returns that Home number.
		assertEquals(1, ContactNumbers.getCurrentNumberType(contact, ContactNumbers.ALL));
		assertEquals(2, ContactNumbers.getCurrentNumberTypeWithoutSip(contact, ContactNumbers.ALL));
		// A kind with no number gives -1.
		assertEquals(-1, ContactNumbers.getCurrentNumberType(contact, ContactNumbers.XMPP));
	}
}
