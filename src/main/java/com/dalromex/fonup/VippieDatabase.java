package com.dalromex.fonup;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database; holds the calls log.
 */
public class VippieDatabase extends SQLiteOpenHelper {

	private static final String NAME = "vippie.db";
	private static final int VERSION = 1;
	private static VippieDatabase sInstance;

	private VippieDatabase() {
		super(VippieApplication.getContext(), NAME, null, VERSION);
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (sInstance == null) {
			sInstance = new VippieDatabase();
		}
		return sInstance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE calllog (id integer primary key autoincrement, number text not null, type integer, duration integer, display_name text not null, date text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
