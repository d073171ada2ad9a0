/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts) and call
 * log (CallLog.Calls, authority call_log), which Robolectric does not have. Only what the app reaches:
 * contacts (by id, lookup key, phone lookup), raw contacts, data rows (names, phones, IM handles), batch
 * inserts and deletes, and call-log inserts. One raw contact makes one contact; a contact's name is its
 * name row, else its first number, as the device shows it.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps contacts, raw contacts, data rows and calls in one SQLite database and routes each URI
 * through MATCHER. Each raw-contact or data change reruns changed(), which derives names and
 * number flags from the view_data join.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, PHONES = 4, PHONE_LOOKUP = 5, DATA = 6, RAW_CONTACTS = 7, CALLS = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	private SQLiteOpenHelper mHelper;

	/** Registers the provider for the app, once per phone: an app restart keeps the phone book. */
	static void install() {
		if (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) == null) {
			// The call-log authority is served by this same instance and database, whereas on a
			// device the call log and the contacts are separate providers.
			ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY));
		}
	}

	private static final int[] TYPES = { Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK };

	/**
	 * Adds a contact as the phone's contacts app does: a name and numbers, the first a mobile, then
	 * home, work and other numbers. Returns the contact's id.
	 */
	static long add(ContentResolver resolver, String name, String... numbers) {
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		for (int i = 0; i < numbers.length; i++) {
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, numbers[i]);
			values.put(Phone.TYPE, i < TYPES.length ? TYPES[i] : Phone.TYPE_OTHER);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "contact_id" }, "_id = ?", new String[] { String.valueOf(raw) }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT)");
				// Data rows here have columns data1 to data6 only, where ContactsContract.Data has
				// data1 to data15.
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
						+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id, contacts.lookup AS lookup"
						+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id JOIN contacts ON raw_contacts.contact_id = contacts._id");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT)");
				// raw contacts are counted apart from contacts, as on a device, where the two ids seldom agree
				db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", new Object[] { "raw_contacts", 100 });
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, args, null, null, sortOrder);
		case CONTACT:
			// Selection and sort order are dropped for one contact or for a lookup key, while the
			// device's provider applies them besides the id or key.
			return db.query("contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		case LOOKUP:
			return db.query("contacts", projection, "lookup = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		case PHONES:
			return db.query("view_data", projection, and("mimetype = ?", selection), with(Phone.CONTENT_ITEM_TYPE, args), null, null, sortOrder);
		case PHONE_LOOKUP:
			return phoneLookup(db, projection, uri.getLastPathSegment());
		case DATA:
			return db.query("view_data", projection, selection, args, null, null, sortOrder);
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
		case CALLS:
			return db.query("calls", projection, selection, args, null, null, sortOrder);
		default:
			return null;
		}
	}

	/** Contacts with a number that matches as the phone matches numbers: the same digits, or the last 7 and more. */
	private static Cursor phoneLookup(SQLiteDatabase db, String[] projection, String number) {
		String wanted = number.replaceAll("\\D", "");
		List<String> ids = new ArrayList<String>();
		StringBuilder in = new StringBuilder();
		Cursor c = db.query("view_data", new String[] { "contact_id", "data1" }, "mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
		while (c.moveToNext()) {
			String digits = c.getString(1).replaceAll("\\D", "");
			String shorter = digits.length() < wanted.length() ? digits : wanted;
			if (!digits.isEmpty() && (digits.equals(wanted) || shorter.length() >= 7 && (digits.endsWith(wanted) || wanted.endsWith(digits)))) {
				ids.add(c.getString(0));
				in.append(in.length() == 0 ? "?" : ", ?");
			}
		}
		c.close();
		return db.query("contacts", projection, "_id IN (" + in + ")", ids.toArray(new String[ids.size()]), null, null, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			// Every raw contact gets a new contact of its own, where a device's aggregation would
			// join it to an existing contact with a matching name or number.
			long contactId = db.insert("contacts", "lookup", new ContentValues());
			ContentValues raw = new ContentValues(values);
			raw.put("contact_id", contactId);
			long id = db.insert("raw_contacts", null, raw);
			ContentValues lookup = new ContentValues();
			lookup.put("lookup", id + "r");
			db.update("contacts", lookup, "_id = ?", new String[] { String.valueOf(contactId) });
			changed();
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
		}
		case DATA: {
			long id = db.insert("data", null, values);
			changed();
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		}
		case CALLS:
			return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values));
		default:
			throw new IllegalArgumentException("not played by the phone stand-in: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			Cursor c = db.query("raw_contacts", new String[] { "_id", "contact_id" }, selection, args, null, null, null);
			count = c.getCount();
			while (c.moveToNext()) {
				db.delete("data", "raw_contact_id = ?", new String[] { c.getString(0) });
				db.delete("raw_contacts", "_id = ?", new String[] { c.getString(0) });
				db.delete("contacts", "_id = ? AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = contacts._id)", new String[] { c.getString(1) });
			}
			c.close();
			break;
		case DATA:
			count = db.delete("data", selection, args);
			break;
		default:
			throw new IllegalArgumentException("not played by the phone stand-in: " + uri);
		}
		changed();
		return count;
	}

	/** Recomputes each contact's name and number flag from its data rows, then tells the observers. */
	private void changed() {
		mHelper.getWritableDatabase().execSQL("UPDATE contacts SET display_name = COALESCE("
				+ "(SELECT data1 FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = ?),"
				+ " (SELECT data1 FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = ?)),"
				+ " has_phone_number = EXISTS (SELECT 1 FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = ?)",
				new Object[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE });
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	private static String and(String own, String selection) {
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	private static String[] with(String value, String[] args) {
		List<String> all = new ArrayList<String>();
		all.add(value);
		if (args != null) {
			for (String arg : args) {
				all.add(arg);
			}
		}
		return all.toArray(new String[all.size()]);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates are refused for every URI, while the device's provider updates contacts, raw
		// contacts, data rows and calls.
		throw new IllegalArgumentException("not played by the phone stand-in: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI, where the device's provider names the type of each of
		// its URIs.
		return null;
	}
}
