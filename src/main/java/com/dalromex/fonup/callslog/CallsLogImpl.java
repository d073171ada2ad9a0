/*
 * Keeps calls in the SQLite table "calllog" behind a lazily created singleton and implements
 * CallsLog over it. add normalises the SIP URI, inserts a row with the date stored as formatted
 * text, and may mirror phone-number calls into the Android system call log. The fetch variants
 * build a where clause from type and LIKE filters, sort by date descending and turn each row into
 * an entry through loadEntry. Each removal that reaches the database, including remove(), which
 * drops and recreates the table, ends with onChange so registered listeners can refresh.
 */
package com.dalromex.fonup.callslog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.VippieDatabase;
import com.dalromex.fonup.sip.SipServersManager;
import com.dalromex.fonup.util.DateAndTimeFormater;
import com.dalromex.fonup.util.SafeSimpleDateFormat;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Calls log stored in the local database: each entry holds number, display
 * name, type, duration and date of a call.
 */

public class CallsLogImpl implements CallsLog
{
	/**
	 * The order must match the INDEX_* constants, because loadEntry reads columns by position.
	 */
	private static final String[] ALL_COLUMNS = { "id", "number", "type", "duration", "date", "display_name" };
	private static CallsLogImpl sInstance = null;

	private static final int INDEX_ID = 0;
	private static final int INDEX_NUMBER = 1;
	private static final int INDEX_TYPE = 2;
	private static final int INDEX_DURATION = 3;
	private static final int INDEX_DATE = 4;
	private static final int INDEX_DISPLAYNAME = 5;

	/**
	 * The fields in this pattern run from largest to smallest at fixed width, so "date desc"
	 * sorting on the text column gives newest first.
	 */
	private final SafeSimpleDateFormat mDateFormat = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private SQLiteDatabase mDb;
	private List<OnCallLogChangeListener> mListeners;

	/**
	 * Return new instance of CallsLog implementation.
	 */
	private CallsLogImpl()
	{
		
		mDb = VippieDatabase.getDatabase();
		mListeners = new LinkedList<CallsLog.OnCallLogChangeListener>();
	}

	public static CallsLog getInstance()
	{
		// Creating under the class lock means racing first calls still build a single instance.
		synchronized (CallsLogImpl.class)
		{
			if (sInstance == null)
			{
				sInstance = new CallsLogImpl();
			}
		}
		return sInstance;
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(OnCallLogChangeListener listener)
	{
		mListeners.add(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void unregisterListener(OnCallLogChangeListener listener)
	{
		mListeners.remove(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void add(SipUri sipuri, int type, int duration, Date date)
	{
		ContentValues values = new ContentValues();
		// The stored number and display name are the normalised ones, and the same URI is passed
		// to the native log.
		SipUri preparedUri = prepareNumberFromIncomingCall(sipuri);
		values.put("number", preparedUri.getUser());
		values.put("display_name", preparedUri.getDisplayName());
		values.put("type", type);
		values.put("duration", duration);
		values.put("date", mDateFormat.format(date));
		Long id = mDb.insert("calllog", null, values);
		Log.d("CallsLogImpl : added with id " + id);
		// Only phone-number URIs are mirrored, and only when the setting allows it.
		if (preparedUri.isPhoneNumber() && VippieApplication.getSettings().useNativeCallLog())
			addToNativeCallLog(VippieApplication.getContentResolverStatic(), preparedUri, type, duration, date);

		onChange();
	}

	/**
	 * Strips the prefix from the display name and replaces a leading "0" after
	 * the prefix in the number with the country code.
	 */
	private SipUri prepareNumberFromIncomingCall(SipUri sipURI)
	{
		Settings settings = VippieApplication.getSettings();

		String number = sipURI.getUser();
		String displayname = sipURI.getDisplayName();
		// Only the first occurrence of the prefix is removed, and only when the name starts with
		// it.
		if (displayname.startsWith(SipServersManager.GSM_CALL_PREFIX))
			displayname = displayname.replaceFirst(SipServersManager.GSM_CALL_PREFIX, "");
		// For example, "fonup0612345" becomes GSM_CALL_PREFIX, then the configured country code,
		// then "612345".
		if (number.startsWith("fonup0"))
		{
			number = number.replaceFirst("fonup0", SipServersManager.GSM_CALL_PREFIX + settings.getCoutryCode());
		}
		// Host and params are kept; only the user part and display name can change.
		return SipUri.create(number, sipURI.getHost(), displayname, sipURI.getParams());
	}

	/** {@inheritDoc} */
	@Override
	public CallsLogEntry[] fetch(String number)
	{
		CallsLogEntry[] entries = null;
		// A null number falls back to all entries. Otherwise both number and display name are
		// matched with LIKE, so callers may pass % wildcards. Unlike fetch(int), no match gives an
		// empty array, not null.
		if (number == null)
		{
			entries = fetch();
		} else if (number != null)
		{
			String where = "number LIKE ? OR display_name LIKE ?";
			String[] what = { String.valueOf(number), String.valueOf(number) };
			Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, where, what, null, null, "date desc", null);

			int i = 0;

			entries = new CallsLogEntry[cursor.getCount()];
			while (cursor.moveToNext())
			{
				entries[i++] = loadEntry(cursor);

			}
			cursor.close();
		}
		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public CallsLogEntry[] fetch(int type)
	{

		long nStartTime = System.currentTimeMillis();
		CallsLogEntry[] entries = null;

		String where = "type = ?";
		String[] what = { String.valueOf(type) };
		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, where, what, null, null, "date desc", null);

		int i = 0;
		// When nothing matches, entries stays null and the loop does not run, so callers get null
		// rather than an empty array.
		if (cursor.getCount() > 0)
			entries = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext())
		{
			entries[i++] = loadEntry(cursor);
		}

		cursor.close();

		long nDuration = System.currentTimeMillis() - nStartTime;

		Log.i("CallLogImpl: fetching Type took: " + nDuration + "ms");

		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public CallsLogEntry[] fetch(int type, String number)
	{

		long nStartTime = System.currentTimeMillis();
		CallsLogEntry[] entries = null;
		String where = "type = ?";
		String[] what;
		// Here the number filter matches either the number or the display name column.
		if (number != null)
		{
			where += " AND (number LIKE ? OR display_name LIKE ?)";
			what = new String[] { String.valueOf(type), number, number };
		} else
			what = new String[] { String.valueOf(type) };

		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, where, what, null, null, "date desc", null);

		int i = 0;
		if (cursor.getCount() > 0)
			entries = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext())
		{
			entries[i++] = loadEntry(cursor);
		}

		cursor.close();
		long nDuration = System.currentTimeMillis() - nStartTime;

		Log.i("CallLogImpl: fetching Type took: " + nDuration + "ms");

		return entries;
	}

	@Override
	public CallsLogEntry[] fetchByTypeAndNumber(int type, String number)
	{

		long nStartTime = System.currentTimeMillis();
		CallsLogEntry[] entries = null;
		String where = "type = ?";
		String[] what;
		// This variant filters on the number column only, unlike fetch(int, String).
		if (number != null)
		{
			where += " AND number LIKE ?";
			what = new String[] { String.valueOf(type), number };
		} else
			what = new String[] { String.valueOf(type) };

		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, where, what, null, null, "date desc", null);

		int i = 0;
		if (cursor.getCount() > 0)
			entries = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext())
		{
			entries[i++] = loadEntry(cursor);
		}

		cursor.close();
		long nDuration = System.currentTimeMillis() - nStartTime;

		Log.i("CallLogImpl: fetching Type took: " + nDuration + "ms");

		return entries;
	}

	
	private CallsLogEntry[] fetchByTypesAndNumber(int type1, int type2, String number)
	{

		long nStartTime = System.currentTimeMillis();
		CallsLogEntry[] entries = null;
		// The parentheses keep the OR of the two types grouped, so an appended AND number applies
		// to both.
		String where = "( type = ? OR type = ? )";
		String[] what;
		if (number != null)
		{
			where += " AND number LIKE ?";
			what = new String[] { String.valueOf(type1), String.valueOf(type2), number };
		} else
			what = new String[] { String.valueOf(type1), String.valueOf(type2) };

		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, where, what, null, null, "date desc", null);
		int i = 0;
		if (cursor.getCount() > 0)
			entries = new CallsLogEntry[cursor.getCount()];
		while (cursor.moveToNext())
		{
			entries[i++] = loadEntry(cursor);
		}
		cursor.close();
		long nDuration = System.currentTimeMillis() - nStartTime;
		Log.i("CallLogImpl: fetching Type took: " + nDuration + "ms");
		return entries;
	}
	
	
	
	
	@Override
	public CallsLogEntry[] fetchIncomingByNumber(String number)
	{
		// Rows of type 0 or 2, optionally narrowed by number.
		return fetchByTypesAndNumber(0, 2, number);
	}

	@Override
	public CallsLogEntry[] fetchOutgoingByNumber(String number)
	{
		// Rows of type 1 or 3, optionally narrowed by number.
		return fetchByTypesAndNumber(1, 3, number);
	}

	@Override
	public CallsLogEntry[] getNumbers()
	{
		long nStartTime = System.currentTimeMillis();
		String where = null;
		String[] whereArgs = null;

		// Grouping by number yields one row per distinct number. SQLite picks which row of the
		// group supplies the other columns, so the id, date and type shown need not be the latest.
		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, where, whereArgs, "number", null, "date desc", null);
		CallsLogEntry[] entries = new CallsLogEntry[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext())
		{
			entries[i++] = loadEntry(cursor);
		}
		cursor.close();
		long nDuration = System.currentTimeMillis() - nStartTime;
		Log.i("CallLogImpl: fetching Numbers took: " + nDuration + "ms");
		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public CallsLogEntry[] fetch()
	{
		long nStartTime = System.currentTimeMillis();
		// With no filter the result is never null; an empty table gives a zero-length array.
		Cursor cursor = mDb.query(true, "calllog", ALL_COLUMNS, null, null, null, null, "date desc", null);
		int i = 0;
		CallsLogEntry[] entries = new CallsLogEntry[cursor.getCount()];

		while (cursor.moveToNext())
		{
			entries[i++] = loadEntry(cursor);
		}
		cursor.close();
		long nDuration = System.currentTimeMillis() - nStartTime;
		Log.i("CallLogImpl: fetching All took: " + nDuration + "ms");

		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public void remove(CallsLogEntry entry)
	{
		if (entry != null)
		{
			String where = "id = ?";
			String[] what = { String.valueOf(entry.getId()) };
			// onChange fires even when no row had this id.
			mDb.delete("calllog", where, what);
			onChange();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeGroup(CallsLogEntry entry)
	{
		if (entry != null)
		{
			StringBuilder where = new StringBuilder();
			where.append("id in ");
			// The ids are Long values written straight into the SQL; for example, ids 4, 7 and 9
			// give "id in (4,7,9)".
			ArrayList<Long> idsToRemvoe = entry.getIdsGroup();
			where.append("(");
			for (int i = 0; i < idsToRemvoe.size(); i++)
			{

				where.append(idsToRemvoe.get(i));
				// A comma goes between ids but not after the last one.
				if (i < idsToRemvoe.size() - 1)
				{
					where.append(",");
				}
			}
			where.append(")");
			mDb.delete("calllog", where.toString(), null);
			onChange();
		}
	}

	@Override
	public void remove(String number)
	{
		if (number != null)
		{
			// Matching here is exact equality, not LIKE as in the fetch methods.
			String where = "number= ?";
			String[] what = { String.valueOf(number) };
			mDb.delete("calllog", where, what);
			onChange();
		} else
		{
			// A null number clears the whole log.
			remove();
		}

	}

	@Override
	public void remove(int type)
	{
		String where = "type = ?";
		String[] what = { String.valueOf(type) };
		mDb.delete("calllog", where, what);
		onChange();
	}

	@Override
	public void remove(int type, String number)
	{
		String where = "type = ?";
		String[] what;
		if (number != null)
		{
			where += " AND number LIKE ?";
			what = new String[] { String.valueOf(type), number };
		} else
			what = new String[] { String.valueOf(type) };
		mDb.delete("calllog", where, what);
		onChange();
	}

	/** {@inheritDoc} */
	@Override
	public void remove()
	{
		// The table is dropped and rebuilt instead of emptied. Queries name their columns through
		// ALL_COLUMNS, so the column order here does not matter, but every name must stay.
		mDb.execSQL("DROP TABLE IF EXISTS calllog");
		mDb.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, "
				+ "number text not null, type integer, duration integer, display_name text not null, " + "date text);");

		onChange();
	}

	/**
	 * Builds an entry from the current cursor row; the cursor is positioned and closed by the
	 * caller.
	 */
	private CallsLogEntry loadEntry(Cursor cursor)
	{
		AndroidCallsLogEntry entry = new AndroidCallsLogEntry();

		entry.setId(cursor.getLong(INDEX_ID));
		entry.setNumber(cursor.getString(INDEX_NUMBER));
		entry.setType(cursor.getInt(INDEX_TYPE));
		entry.setDuration(cursor.getInt(INDEX_DURATION));
		entry.setDisplayname(cursor.getString(INDEX_DISPLAYNAME));

		try
		{
			Log.d("CursorDate: cursor.getString(Index_date): " + cursor.getString(INDEX_DATE));
			// The stored text is read in the device's default time zone. If parsing fails, the
			// error is logged and the entry is returned without a date.
			entry.setDate(DateAndTimeFormater.parseToDate(cursor.getString(INDEX_DATE), TimeZone.getDefault()));
		} catch (ParseException e)
		{
			Log.e(e);
		}
		return entry;
	}

	/**
	 * Call call log listeners as part of onChange event.
	 */
	private void onChange()
	{
		// Listeners run synchronously on the caller's thread, in registration order.
		for (OnCallLogChangeListener l : mListeners)
		{
			l.onCallLogChanged();
		}
	}

	private static void addToNativeCallLog(ContentResolver contentResolver, SipUri sipuri, int type, int duration, Date date)
	{
		ContentValues values = new ContentValues();

		// Only URIs with a non-empty display name are written, and the display name, not the user
		// part, becomes the number with "00" in front.
		if (sipuri.getDisplayName() != null && !"".equals(sipuri.getDisplayName()))
		{
			values.put(CallLog.Calls.NUMBER, "00" + sipuri.getDisplayName());
			// The system log takes the date as epoch milliseconds, not the text form used in the
			// local table.
			values.put(CallLog.Calls.DATE, Long.valueOf(date.getTime()));
			values.put(CallLog.Calls.DURATION, Integer.valueOf(duration));
			values.put(CallLog.Calls.TYPE, Integer.valueOf(translateType(type)));
			// NEW set to 1 marks the call as not yet seen.
			values.put(CallLog.Calls.NEW, Integer.valueOf(1));
			values.put(CallLog.Calls.CACHED_NAME, "00" + sipuri.getDisplayName());

			contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	/**
	 * Maps a calls log type to the type used by the native call log.
	 */
	private static int translateType(int type)
	{
		// Type 0 maps to incoming, 1 and 3 map to outgoing, and every other value, 2 included,
		// maps to missed.
		switch (type)
		{
		case 0:
			return CallLog.Calls.INCOMING_TYPE;
		case 1:
		case 3:
			return CallLog.Calls.OUTGOING_TYPE;
		default:
			return CallLog.Calls.MISSED_TYPE;
		}
	}
}
