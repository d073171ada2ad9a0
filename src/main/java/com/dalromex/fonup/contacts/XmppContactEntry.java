/*
 * Row over an XMPP roster contact, named by the contact's toString. It filters by that name and
 * hands clicks to the given handler, but draws nothing of its own.
 */
package com.dalromex.fonup.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalromex.fonup.service.xmpp.XmppContact;

/**
 * Row for an XMPP roster contact. Never created while VersionManager.XMPP is false.
 */
public class XmppContactEntry extends ContactEntry {
	private final XmppContact mContact;
	private final IContactEntryClickHandler mHandler;

	public XmppContactEntry(XmppContact contact, IContactEntryClickHandler handler) {
		mContact = contact;
		mHandler = handler;
	}

	@Override
	public View getView(Context context, LayoutInflater inflater, View convertView, int numberTypesFilter) {
		// XMPP is off (VersionManager.XMPP), so no roster row is ever drawn
		return convertView;
	}

	@Override
	public String getDisplayName() {
		// The name the filter uses is whatever XmppContact.toString returns.
		return mContact.toString();
	}

	@Override
	public boolean setFilter(String filter) {
		// A null or empty filter matches every row. Otherwise the filter must be a
		// case-insensitive substring of the name; for example, "ann" matches "Joanna".
		return filter == null || getDisplayName().toLowerCase().contains(filter.toLowerCase());
	}

	@Override
	public IContactEntryClickHandler getClickHandler() {
		return mHandler;
	}
}
