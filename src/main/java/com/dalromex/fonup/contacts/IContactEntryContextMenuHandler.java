/*
 * Builds the context menu for a contacts-list row and reacts to the item chosen from it, given the
 * row.
 */
package com.dalromex.fonup.contacts;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public interface IContactEntryContextMenuHandler {
	void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
	boolean onMenuItemSelected(ContactEntry contactEntry, int panelId, MenuItem item);
}
