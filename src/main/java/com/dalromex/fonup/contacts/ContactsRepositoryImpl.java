/*
 * Subclasses supply the provider access: the uri to watch, how the cache is filled, lookups by
 * key, number and name, deletion and photos. The base class keeps one Cache, which getCache builds
 * on demand and onContactsChanged drops, both under the object's lock. The first read after a
 * change therefore rebuilds it. Lookups by number try an Android lookup key first, then the
 * app-users map, and end in a placeholder when the caller allows one. saveContact writes the app
 * handle straight into the provider.
 */
package com.dalromex.fonup.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipServersManager;
import com.dalromex.fonup.util.IImageRepository;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;

/**
 * Contacts repository over the Android contacts provider. The whole book is read once into a
 * Cache, which is dropped whenever the provider reports a change.
 */
public abstract class ContactsRepositoryImpl implements ContactsRepository {
	/**
	 * Process-wide instance, always the NewContactsRepository subclass.
	 */
	private static ContactsRepository sInstance;

	protected ContentResolver resolver;
	private Cache mCache;

	public static synchronized ContactsRepository getInstance() {
		if (sInstance == null) {
			sInstance = new NewContactsRepository();
		}
		return sInstance;
	}

	protected ContactsRepositoryImpl() {
		resolver = VippieApplication.getContentResolverStatic();
		// The second argument true makes the observer watch descendant uris too, so a change to
		// any contact drops the cache.
		resolver.registerContentObserver(getAndroidContactsUri(), true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				onContactsChanged();
			}
		});
	}

	/**
	 * Filled by androidCache. lookupMap is read by Android lookup key, map by contact id, and
	 * lookupMapVippie maps a number to a lookup key that is then resolved in lookupMap.
	 */
	protected static class Cache {
		HashMap<Long, Contact> map;
		HashMap<String, Contact> lookupMap;
		Contact[] contacts;
		HashMap<String, String> lookupMapVippie = new HashMap<String, String>();
	}

	public abstract Uri getAndroidContactsUri();

	protected abstract long getAndroidIdForKey(String lookupKey);

	protected abstract String getAndroidKeyForId(long id);

	protected abstract Contact andoridFetch(long id, Contact contact);

	protected abstract void androidCache(Cache cache);

	public abstract long getLastId();

	public abstract boolean delete(Contact contact);

	public abstract int getCommonDataKindsValues(String identifier);

	public abstract long[] fetchByNumber(String number);

	public abstract long[] fetchByName(String name);

	public abstract String getAndroidKeyForNumber(String number);

	public abstract Bitmap getContactPhoto(Contact.Phone phone, IImageRepository.IImageRepositoryCallback<Contact.Phone> callback);

	protected static boolean isEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	private synchronized Cache getCache() {
		if (mCache == null) {
			// The cache is filled in a local first; if androidCache throws, mCache stays null and
			// the next call tries again.
			Cache cache = new Cache();
			androidCache(cache);
			mCache = cache;
		}
		return mCache;
	}

	protected void onContactsChanged() {
		synchronized (this) {
			// Only drops the cache; the next getCache call rebuilds it from the provider.
			mCache = null;
		}
	}

	@Override
	public Contact[] fetch() {
		// Hands out the cache's own array; after a change, a caller keeps the old array until it
		// calls again.
		return getCache().contacts;
	}

	/**
	 * Numbers of the gateway form "fonup<number>" hold the number in international form without
	 * the plus, and are looked up as "+<number>". A placeholder for an app user's number carries
	 * the user's login as its SIP URI.
	 */
	@Override
	public Contact fetch(String number, boolean existingOnly) {
		Contact contact = null;
		if (number != null && number.startsWith(SipServersManager.GSM_CALL_PREFIX)) {
			// For example, "fonup4912345" becomes "+4912345".
			number = "+" + number.substring(SipServersManager.GSM_CALL_PREFIX.length());
		}
		if (!isEmptyOrNull(number)) {
			Cache cache = getCache();
			String key = getAndroidKeyForNumber(number);
			// A number unknown to the provider can still match through the app-users map.
			if (key == null) {
				key = cache.lookupMapVippie.get(number);
			}
			if (key != null) {
				contact = cache.lookupMap.get(key);
			}
		}
		// With existingOnly true, the result is null when nothing matched. Otherwise the
		// placeholder has the number as its name and as its only phone, of type -1.
		if (contact == null && !existingOnly) {
			AndroidContact placeholder = new AndroidContact();
			placeholder.setDisplayName(number != null ? number : "");
			AndroidContact.addPhone(placeholder, number, -1);
			// The login is looked up by the prepared form of the number, which may differ from the
			// "+" form built above.
			String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(
					SipContactsSynchronizationManager.prepareNumber(number));
			if (login != null) {
				placeholder.setSipUri(SipUri.create(login, SipServersManager.getServerForLogin(login), number, ""));
			}
			contact = placeholder;
		}
		return contact;
	}

	@Override
	public Contact fetch(long id, boolean existingOnly) {
		// A contact missing from the cache is read directly with andoridFetch.
		Contact contact = getCache().map.get(Long.valueOf(id));
		if (contact == null) {
			contact = andoridFetch(id, null);
		}
		// The placeholder for an id has an empty name and no phones.
		if (contact == null && !existingOnly) {
			AndroidContact placeholder = new AndroidContact();
			placeholder.setDisplayName("");
			contact = placeholder;
		}
		return contact;
	}

	/**
	 * Writes the contact's SIP user as the Vippie IM handle of its first raw contact, replacing an
	 * earlier one.
	 */
	@Override
	public void saveContact(Contact contact) {
		Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] { String.valueOf(contact.getId()) }, null);
		// Only the first raw contact found is used when the contact has several.
		long rawId = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				rawId = c.getLong(0);
			}
			c.close();
		}
		// Nothing is written for a contact with no raw contact or with no SIP URI.
		if (rawId == -1 || contact.getSipUri() == null) {
			Log.w("ContactsRepository: nothing to save for contact " + contact.getId());
			return;
		}
		// data6 is the CUSTOM_PROTOCOL column of Im rows, so this removes earlier handles saved
		// under the same label and leaves at most one per raw contact.
		resolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
				+ ContactsContract.Data.MIMETYPE + " = ? AND data6 = ?", new String[] { String.valueOf(rawId),
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, VersionManager.VIPPIE_IM_LABEL });
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawId));
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Im.DATA, contact.getSipUri().getUser());
		values.put(ContactsContract.CommonDataKinds.Im.TYPE, Integer.valueOf(ContactsContract.CommonDataKinds.Im.TYPE_WORK));
		// -1 is Im.PROTOCOL_CUSTOM, which makes CUSTOM_PROTOCOL the protocol name.
		values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, Integer.valueOf(-1));
		values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, VersionManager.VIPPIE_IM_LABEL);
		values.put(ContactsContract.CommonDataKinds.Im.LABEL, VersionManager.VIPPIE_IM_LABEL);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		// Drops the cache at once instead of waiting for the observer, so a fetch right after sees
		// the new handle.
		onContactsChanged();
	}

	@Override
	public Intent requestAddNew() {
		// Both intents only describe the request; the caller starts them and reads any result.
		return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	public Intent requestPick() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
}
