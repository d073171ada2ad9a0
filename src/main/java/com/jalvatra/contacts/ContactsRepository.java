/*
 * Contract for reading and saving device contacts, building the intents that add a contact or pick
 * one, and loading contact photos with an image repository callback.
 */
package com.jalvatra.contacts;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dalromex.fonup.util.IImageRepository;

/**
 * Device contacts. With existingOnly true a fetch gives null when nothing matches; with false it
 * gives a placeholder contact (id -1) holding the number.
 */
public interface ContactsRepository {
	Contact[] fetch();
	Contact fetch(String number, boolean existingOnly);
	Contact fetch(long id, boolean existingOnly);
	void saveContact(Contact contact);
	Intent requestAddNew();
	Intent requestPick();
	String getIntentInsertIdentifier(String identifier);
	Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);
}
