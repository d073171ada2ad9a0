package com.dalromex.fonup.contacts.add;

import com.dalromex.fonup.contacts.AndroidContact;

/**
 * Chooses the add handler for a contact: the Vippie handler when it carries a Vippie id, otherwise
 * the generic one.
 */
public class PhoneBookAddHandlerFactory {
	public static PhoneBookAdd getPhoneBookAddHandler(AndroidContact wrapper) {
		if (wrapper.hasVippieId()) {
			return new PhoneBookAddHandlerVippie(wrapper);
		}

		return new PhoneBookAddHandlerGeneric(wrapper);
	}
}
