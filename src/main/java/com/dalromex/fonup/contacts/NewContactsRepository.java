/*
 * Reads the device's contacts through the Android ContactsContract provider and supplies them to
 * the base repository: converting between ids and lookup keys, fetching one contact, searching ids
 * by number or name prefix, building a bulk cache and deleting contacts. androidCache fills the
 * Cache in order: contacts sorted by upper-cased name, then phone rows grouped by contact id, then
 * IM rows. Each later pass attaches data only to contacts already in cache.map, so the first pass
 * must run before the others. Photos come from two ImageRepository chains, one keyed by contact
 * and one by phone, each built from an avatar-file loader listed ahead of a provider-photo loader;
 * onContactsChanged clears only the contact-keyed chain.
 */
package com.dalromex.fonup.contacts;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.avatar.AvatarManager;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.util.IImageRepository;
import com.dalromex.fonup.util.ImageRepository;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class NewContactsRepository extends ContactsRepositoryImpl {
	
	/**
	 * Photo repository keyed by contact; onContactsChanged clears it, while nothing in this class
	 * clears mPhonesImageRepository.
	 */
	private final ImageRepository<Contact> mImageRepository;
	private final ImageRepository<Contact.Phone> mPhonesImageRepository;
	
	NewContactsRepository() {
		Log.d("NewContactsRepository instance");
		
		// A raw IImageLoader array is used because Java cannot create arrays of a generic type, so
		// this assignment is unchecked. Avatar-file loaders come first and report cachingAllowed
		// false; the provider-photo loaders come second and report true.
		ImageRepository.IImageLoader<Contact>[] imageLoaders = new ImageRepository.IImageLoader[] {
				new AvatarManagerImageLoader(),
				new ImageLoader()
		};
		mImageRepository = new ImageRepository<Contact>(imageLoaders);
		
		ImageRepository.IImageLoader<Contact.Phone>[] phonesImageLoaders = new ImageRepository.IImageLoader[] {
				new SinglePhoneAvatarManagerImageLoader(),
				new SinglePhoneImageLoader()
		};
		mPhonesImageRepository = new ImageRepository<Contact.Phone>(phonesImageLoaders);
	}
	
	
	@Override
	public Uri getAndroidContactsUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}
	
	@Override
	protected long getAndroidIdForKey(String key) {
		// CONTENT_LOOKUP_URI with the key appended resolves the key to the contact's current _ID;
		// -1 is returned when no row comes back.
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
		Cursor c = this.resolver.query(lookupUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
		long ret = -1;
		
		if (c.moveToFirst()) {
			ret = c.getLong(0);
		}
		
		c.close();
		
		return ret;
	}
	
	@Override
	protected String getAndroidKeyForId(long id) {
		// The reverse of getAndroidIdForKey: reads LOOKUP_KEY from the contact row for this _ID,
		// or returns null when the id matches no contact.
		Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Cursor c = this.resolver.query(lookupUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, 
				null, null, null);
		String s = null;
		
		if (c.moveToFirst()) {
			s = c.getString(0);
		}
		
		c.close();
		
		return s;
	}
	
	@Override
	protected Contact andoridFetch(long id, Contact contact) {
		Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Cursor c = this.resolver.query(lookupUri, new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER }, 
				null, null, null);
		
		// When the id exists, a null argument is replaced by a new AndroidContact carrying that
		// id, and a given contact is updated in place. When no row matches, the argument is
		// returned unchanged, null included.
		if (c.moveToFirst()) {
			if (contact == null) {
				contact = new AndroidContact();
				((AndroidContact)contact).setId(id);
			}
			((AndroidContact)contact).setDisplayName(c.getString(0));
			
			// Phone rows are queried only when HAS_PHONE_NUMBER is nonzero, which avoids a second
			// query for contacts without numbers.
			if (c.getInt(1) != 0) {
				fetchPhoneNumbers(id, contact);
			}
		}
		c.close();
		
		return contact;
	}
	
	@Override
	public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback) {
		// A null contact, or one with id -1 (the not-found value the lookups above return), gives
		// null without a request; otherwise the contact and callback go to the contact-keyed
		// repository.
		return contact == null ? null
				: contact.getId() == -1 ? null
						: this.mImageRepository.requestImage(contact, callback);
	}
	
	@Override
	public Bitmap getContactPhoto(Contact.Phone phone, IImageRepository.IImageRepositoryCallback<Contact.Phone> callback) {
		return phone == null ? null
				: this.mPhonesImageRepository.requestImage(phone, callback);
	}
	
	@Override
	public long[] fetchByNumber(String number) {
		// Matches numbers that start with the given digits, with or without a leading plus: for
		// 4812 the patterns are 4812% and +4812%. A contact with several matching numbers appears
		// once per matching row, in CONTACT_ID order.
		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
		String[] selectionArgs = { number + "%", "+" + number + "%" };
		Cursor c = this.resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, 
				selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		int i = 0;
		// The array is sized from getCount before iterating, so each row fills exactly one slot.
		long[] ret = new long[c.getCount()];
		
		while (c.moveToNext()) {
			ret[i++] = c.getLong(0);
		}
		c.close();
		
		return ret;
	}
	
	@Override
	public long[] fetchByName(String name) {
		String selection = null;
		String[] selectionArgs = null;
		
		// With a null or empty name no selection is set, so every contact id is returned in
		// display-name order.
		if (!isEmptyOrNull(name)) {
			selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			// The second pattern matches the name at the start of any later word: for Ann, "Ann
			// Lee" matches Ann% and "Lee Ann" matches % Ann%.
			selectionArgs = new String[] { name + "%", "% " + name + "%" };
		}
		Cursor c = this.resolver.query(ContactsContract.Contacts.CONTENT_URI, 
				new String[] { ContactsContract.Contacts._ID }, 
				selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);
		int i = 0;
		long[] ret = new long[c.getCount()];
		
		while (c.moveToNext()) {
			ret[i++] = c.getLong(0);
		}
		c.close();
		
		return ret;
	}
	
	@Override
	public String getAndroidKeyForNumber(String number) {
		// withAppendedPath takes the segment as already encoded, so the number is encoded first,
		// keeping characters such as a plus or spaces from changing the path. The key of the first
		// matching contact is returned, or null if none matches.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = this.resolver.query(contactUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		String s = null;
		
		if (c != null) {
			if (c.moveToFirst()) {
				s = c.getString(0);
			}
			c.close();
		}
		
		return s;
	}
	
	protected void fetchPhoneNumbers(long id, Contact contact) {
		// Uses the application's static resolver instead of this.resolver. Every phone row is
		// added in TYPE order, unlike androidCache, which keeps only the first number of each
		// type.
		Cursor phones = VippieApplication.getContentResolverStatic().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE }, 
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, 
				null, 
				ContactsContract.CommonDataKinds.Phone.TYPE);
		while (phones.moveToNext()) {
			AndroidContact.addPhone((AndroidContact)contact, phones.getString(0), this.translatePhoneType(phones.getInt(1)));
		}
		phones.close();
	}
	
	/**
	 * Mobile, home and work map to 3, 2 and 4; any other Android phone type becomes -1.
	 */
	private int translatePhoneType(int androidType) {
		int type = -1;
		switch (androidType) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				type = 3;
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				type = 2;
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				type = 4;
				break;
		}
		return type;
	}
	
	@Override
	protected void androidCache(Cache cache) {
		// First pass: one AndroidContact per contact row, ordered case-insensitively through
		// UPPER, stored in array order and indexed both by id and by lookup key.
		Cursor cursor = this.resolver.query(ContactsContract.Contacts.CONTENT_URI, 
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY }, 
				null, null, "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");
		
		int i = 0;
		
		// Sizing at twice the row count keeps the maps below HashMap's default 0.75 load factor,
		// so filling them never triggers a resize.
		cache.map = new HashMap<Long, Contact>(cursor.getCount() * 2);
		cache.lookupMap = new HashMap<String, Contact>(cursor.getCount() * 2);
		cache.contacts = new Contact[cursor.getCount()];
		
		while (cursor.moveToNext()) {
			Contact contact = new AndroidContact();
			((AndroidContact)contact).setId(cursor.getLong(0));
			((AndroidContact)contact).setDisplayName(cursor.getString(1));
			String key = cursor.getString(2);
			
			cache.contacts[i++] = contact;
			cache.lookupMap.put(key, contact);
			cache.map.put(contact.getId(), contact);
		}
		cursor.close();
		
		// Second pass: sorting by contact id, then type, brings one contact's rows together with
		// equal types adjacent, which lets lastType alone detect a repeated type.
		cursor = this.resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE }, 
				null, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Phone.TYPE);
		Contact contact = null;
		int lastType = -1;
		
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			
			// cache.map is consulted only when the id changes. For an id missing from the first
			// pass, contact stays null and every row for that id is ignored.
			if (contact == null || contact.getId() != id) {
				/* new contact */
				contact = cache.map.get(id);
				// Resetting per contact lets each contact take its own first number of each type.
				lastType = -1;
			}
			
			if (contact != null) {
				int t = cursor.getInt(2);
				
				// only the first number of each type is taken
				if (lastType != t) {
					String number = cursor.getString(1);
					int translated = this.translatePhoneType(t);
					
					// An empty number is skipped, but lastType is still set below, so a later
					// number of that same type is not taken either.
					if (!StringUtils.isNullOrEmpty(number)) {
						AndroidContact.addPhone((AndroidContact)contact, number, translated);
					}
					lastType = t;
				}
			}
		}
		cursor.close();
		
		// The IM passes run last because they also resolve contacts through cache.map and add
		// their handles as phones with their own type codes.
		fetchImNumbers(cache);

		fetchVippieImNumbers(cache);
	}
	
	private void fetchVippieImNumbers(Cache cache) {
		Cursor cursor = null;
		// data6 is the Im kind's custom-protocol column, so this selects IM rows whose custom
		// protocol equals the application's IM label.
		String selection = ContactsContract.Data.MIMETYPE + " = ? AND data6 = ?";
		String[] selectionArgs = { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, VersionManager.VIPPIE_IM_LABEL };
		
		try {
			cursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.LOOKUP_KEY }, 
					selection, selectionArgs, ContactsContract.Data.CONTACT_ID);
			Contact contact = null;
			// The handle-to-lookup-key map is rebuilt on each cache pass; a handle seen twice
			// keeps the later key.
			cache.lookupMapVippie = new HashMap<String, String>(cursor.getCount());
			
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				
				if (contact == null || contact.getId() != id) {
					/* new contact */
					contact = cache.map.get(id);
				}
				
				if (contact != null) {
					String number = cursor.getString(1);
					// Every matching handle is added with code 6, however many one contact has.
					AndroidContact.addPhone((AndroidContact)contact, number, 6);
					String lookupKey = cursor.getString(2);
					cache.lookupMapVippie.put(number, lookupKey);
				}
			}
		} catch (Exception e) {
			// A failure is logged and the entries added before it stay, so a provider error here
			// does not abort the rest of the cache build.
			Log.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void fetchImNumbers(Cache cache) {
		Cursor cursor = null;
		String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Im.PROTOCOL + " = ?";
		// Selection arguments are strings, so the Jabber protocol constant is passed as its
		// decimal text.
		String[] selectionArgs = { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) };
		
		try {
			cursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.PROTOCOL }, 
					selection, selectionArgs, ContactsContract.Data.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Im.PROTOCOL);
			Contact contact = null;
			
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				
				if (contact == null || contact.getId() != id) {
					/* new contact */
					contact = cache.map.get(id);
				}
				
				if (contact != null) {
					String number = cursor.getString(1);
					int protocolId = cursor.getInt(2);
					// The query returns only Jabber rows, so each handle added here gets code 5.
					int translated = this.translateProtocolType(protocolId);
					
					AndroidContact.addPhone((AndroidContact)contact, number, translated);
				}
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * PROTOCOL_JABBER is the only protocol with a code, 5; any other gives -1.
	 */
	private int translateProtocolType(int protocolType) {
		int translated = -1;
		
		switch (protocolType) {
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
				translated = 5;
				break;
		}
		
		return translated;
	}
	
	@Override
	public long getLastId() {
		// With no sort order given, the result is the _ID of the last row in the provider's
		// default order.
		Cursor cursor = this.resolver.query(this.getAndroidContactsUri(), 
				new String[] { ContactsContract.Contacts._ID }, null, null, null);
		// -1 when there is no contact, as for an unknown lookup key.
		long id = cursor.moveToLast() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}
	
	@Override
	public boolean delete(Contact contact) {
		// Removes the raw contacts linked to the aggregate id, not the aggregate row itself; the
		// result is true when at least one raw contact was deleted.
		int deletedRows = resolver.delete(ContactsContract.RawContacts.CONTENT_URI, 
				ContactsContract.RawContacts.CONTACT_ID + "=?", 
				new String[] { String.valueOf(contact.getId()) });
		Log.v(String.format("Contact %s(%d) removed: %b", contact.getDisplayName(), 
				Long.valueOf(contact.getId()), Boolean.valueOf(deletedRows > 0)));
		return deletedRows > 0;
	}
	
	@Override
	public String getIntentInsertIdentifier(String identifier) {
		String s;
		
		// Maps the application's fixed identifier strings to ContactsContract insert-intent extra
		// keys; any other string, null included, throws IllegalArgumentException.
		if ("intent_insert_name".equals(identifier)) {
			s = ContactsContract.Intents.Insert.NAME;
		} else if ("intent_insert_email".equals(identifier)) {
			s = ContactsContract.Intents.Insert.EMAIL;
		} else if ("intent_insert_phone".equals(identifier)) {
			s = ContactsContract.Intents.Insert.PHONE;
		} else if ("intent_insert_im_protocol".equals(identifier)) {
			s = ContactsContract.Intents.Insert.IM_PROTOCOL;
		} else if ("intent_insert_im_handle".equals(identifier)) {
			s = ContactsContract.Intents.Insert.IM_HANDLE;
		} else {
			throw new IllegalArgumentException();
		}
		
		return s;
	}
	
	@Override
	public int getCommonDataKindsValues(String identifier) {
		int type;
		
		// Only im_protocol_jabber is recognised; any other identifier throws
		// IllegalArgumentException.
		if ("im_protocol_jabber".equals(identifier)) {
			type = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
		} else {
			throw new IllegalArgumentException();
		}
		
		return type;
	}
	
	@Override
	protected void onContactsChanged() {
		// The contact-keyed photo repository is cleared before the base class handles the change;
		// the phone-keyed one is left as it is.
		this.mImageRepository.clear();
		super.onContactsChanged();
	}
	
	private static class ImageLoader implements ImageRepository.IImageLoader<Contact> {
		@Override
		public Bitmap load(Contact contact) {
			// Opens the provider's stored photo for the contact id and decodes it. A contact with
			// no photo yields a null stream and a null bitmap, and a failure to close is only
			// logged.
			long id = contact.getId();
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(
					VippieApplication.getContentResolverStatic(), contactUri);
			Bitmap bitmap = photoInputStream != null ?
					BitmapFactory.decodeStream(photoInputStream) : null;
			try {
				if (photoInputStream != null) {
					photoInputStream.close();
				}
			} catch (IOException e) {
				Log.e(e);
			}
			
			return bitmap;
		}
		
		@Override
		public boolean cachingAllowed() {
			return true;
		}
	}
	
	private static class SinglePhoneImageLoader implements ImageRepository.IImageLoader<Contact.Phone> {
		@Override
		public Bitmap load(Contact.Phone phone) {
			Bitmap bitmap = null;
			// The user part of the phone's URI is used to find the owning contact through the
			// repository; with no match the loader returns null.
			final String phoneStr = phone.getUri().getUser();
			final Contact contact = VippieApplication.getContactsRepository().fetch(phoneStr, true);

			if (contact != null) {
				long id = contact.getId();
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(
						VippieApplication.getContentResolverStatic(), contactUri);
				bitmap = photoInputStream != null ?
						BitmapFactory.decodeStream(photoInputStream) : null;
				try {
					if (photoInputStream != null) {
						photoInputStream.close();
					}
				} catch (IOException e) {
					Log.e(e);
				}
			}

			return bitmap;
		}
		
		@Override
		public boolean cachingAllowed() {
			return true;
		}
	}
	
	private static class AvatarManagerImageLoader implements ImageRepository.IImageLoader<Contact> {
		@Override
		public Bitmap load(Contact contact) {
			// The synchronization manager picks a login from the contact's phones, and that
			// login's avatar file is decoded; a contact whose phone list is null yields null.
			AvatarManager avmgr = VippieApplication.getSipManager().getAvatarsManager();
			List<Contact.Phone> phones = contact.getPhones();
			Bitmap bitmap = null;
			
			if (phones != null) {
				String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(phones);
				String filePath = avmgr.getAvatarFullPath(login);
				if (!"null".equals(filePath)) {
					try {
						InputStream photoInputStream = new BufferedInputStream(new FileInputStream(filePath));
						bitmap = BitmapFactory.decodeStream(photoInputStream);
						// An IOException while opening, decoding or closing the file is logged,
						// and the method returns whatever bitmap it had, possibly null.
						photoInputStream.close();
					} catch (IOException e) {
						Log.e("MessagesThreadsListAdapter: error reading file from path: " + filePath, e);
					}
				}
			}
			
			return bitmap;
		}
		
		@Override
		public boolean cachingAllowed() {
			// Avatar bitmaps are marked as not cacheable, unlike the provider-photo loaders.
			return false;
		}
	}
	
	private static class SinglePhoneAvatarManagerImageLoader implements ImageRepository.IImageLoader<Contact.Phone> {
		@Override
		public Bitmap load(Contact.Phone phone) {
			Log.d(String.format("AvatarManagerImageLoader load for phone: %s", phone.getUri()));
			AvatarManager avmgr = VippieApplication.getSipManager().getAvatarsManager();
			final String phoneStr = phone.getUri().getUriString();
			// The full URI string is normalised before the login lookup; when no login is known
			// for that number, no file is read and null is returned.
			final String number = SipContactsSynchronizationManager.prepareNumber(phoneStr);
			final String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(number);
			Log.d(String.format("AvatarManagerImageLoader login:%s for normalized phone:%s", login, number));
			Bitmap bitmap = null;
			
			if (login != null) {
				String filePath = avmgr.getAvatarFullPath(login);
				Log.d(String.format("AvatarManagerImageLoader load login:%s file:%s phone:%s", login, filePath, phone));
				if (!"null".equals(filePath)) {
					try {
						InputStream photoInputStream = new BufferedInputStream(new FileInputStream(filePath));
						bitmap = BitmapFactory.decodeStream(photoInputStream);
						photoInputStream.close();
					} catch (IOException e) {
						Log.e("MessagesThreadsListAdapter: error reading file from path: " + filePath, e);
					}
				}
			}
			
			return bitmap;
		}
		
		@Override
		public boolean cachingAllowed() {
			// As in the contact-keyed avatar loader, bitmaps read here are reported as not
			// cacheable.
			return false;
		}
	}
}
