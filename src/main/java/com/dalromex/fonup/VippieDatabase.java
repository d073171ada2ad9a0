/*
 * Single shared SQLite helper for the calls log and messages tables, created lazily against the
 * application context.
 */
package com.dalromex.fonup;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database; holds the calls log and the messages.
 */
public class VippieDatabase extends SQLiteOpenHelper {

	private static final String NAME = "vippie.db";
	private static final int VERSION = 1;
	private static VippieDatabase sInstance;

	private VippieDatabase() {
		// The application context is used, so VippieApplication.onCreate must already have run.
		super(VippieApplication.getContext(), NAME, null, VERSION);
	}

	/**
	 * Synchronized so only one helper exists; the first writable open runs onCreate and creates
	 * the tables.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		if (sInstance == null) {
			sInstance = new VippieDatabase();
		}
		return sInstance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The call date is stored as text here, while messages keep their date as an integer.
		db.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, duration integer, display_name text not null, date text)");
		db.execSQL("CREATE TABLE messages (id integer primary key autoincrement, direction integer, type integer, "
				+ "address text, login text, body text, date integer, attachment_type integer, confirmation_id text, status integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
