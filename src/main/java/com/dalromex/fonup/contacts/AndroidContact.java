/*
 * Extends the shared Contact with package-private setters, which the repository in this package
 * uses to build contacts and placeholders. It also derives the contact's app handle, first from
 * its phones and then from its SIP URI.
 */
package com.dalromex.fonup.contacts;

import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.contacts.Contact;

/**
 * A contact read from the Android contacts provider.
 */
public class AndroidContact extends Contact {

	void setId(long id) {
		mId = id;
	}

	void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	/**
	 * Appends a phone; order is kept and duplicates are allowed.
	 */
	public static void addPhone(AndroidContact contact, String number, int type) {
		contact.mPhones.add(new Contact.Phone(number, type));
	}

	public boolean hasVippieId() {
		// An empty handle counts as no handle, the same as null.
		return !StringUtils.isNullOrEmpty(getVippieId());
	}

	/**
	 * The Vippie IM handle (phone type 6), else the user of the contact's SIP URI, else null.
	 */
	public String getVippieId() {
		for (Contact.Phone phone : getPhones()) {
			// The first phone of type 6 wins, even when the contact also has a SIP URI.
			if (phone.getType() == 6) {
				return phone.getUri().getUriString();
			}
		}
		return getSipUri() != null ? getSipUri().getUser() : null;
	}
}
