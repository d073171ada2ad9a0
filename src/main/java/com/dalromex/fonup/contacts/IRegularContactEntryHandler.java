/*
 * Everything a regular contact row asks its screen for: clicks and menus, the second button, the
 * avatar, the icons, and whether avatars and presence are shown.
 */
package com.dalromex.fonup.contacts;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

public interface IRegularContactEntryHandler extends IContactEntryClickHandler, IContactEntryContextMenuHandler {
	void onContactButtonClick(Contact contact);
	Bitmap getAvatarBitmap(Contact contact);
	int getIconForContact(Contact contact);
	boolean isAvatarSupported(Contact contact);
	boolean isPresenceSupported(Contact contact);
	int getDefaultIconForContact();
	int getIconButtonIconForContact(Contact contact);
}
