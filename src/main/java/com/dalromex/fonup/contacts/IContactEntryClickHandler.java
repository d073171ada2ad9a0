/*
 * Receives a tap on a contacts-list row, given the row itself.
 */
package com.dalromex.fonup.contacts;

public interface IContactEntryClickHandler {
	void onContactEntryClick(ContactEntry contactEntry);
}
