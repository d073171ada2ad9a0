/*
 * Base of a contacts-list row: subclasses draw the row for a number-type filter, match it against
 * search text and supply the click handler. The optional members default to no menu, no SIP URI
 * and no change for pick mode.
 */
package com.dalromex.fonup.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of the contacts list. setFilter returns true when the entry matches the filter.
 */
public abstract class ContactEntry {

	public abstract View getView(Context context, LayoutInflater inflater, View convertView, int numberTypesFilter);

	public abstract String getDisplayName();

	public abstract boolean setFilter(String filter);

	/**
	 * The app-users flag is ignored here; only subclasses that override this take it into account.
	 */
	public boolean setFilter(String filter, boolean vippieOnly) {
		return setFilter(filter);
	}

	public abstract IContactEntryClickHandler getClickHandler();

	/**
	 * Null by default; rows that offer a context menu override this.
	 */
	public IContactEntryContextMenuHandler getContextMenuHandler() {
		return null;
	}

	public String getSipUri() {
		return null;
	}

	/**
	 * Returns false when the row has nothing to change for pick mode.
	 */
	public boolean setViewForPick() {
		return false;
	}
}
