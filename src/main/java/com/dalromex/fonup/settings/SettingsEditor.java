/*
 * Batches writes to SharedPreferences through one Editor made at construction, either by key
 * directly or through an Entry bound to a key. Reads go to the preferences themselves, so they
 * show only committed values. Entry shares the outer editor, so its writes join the same batch.
 */
package com.dalromex.fonup.settings;

import android.content.SharedPreferences;

/**
 * Edits the settings store; changes become visible after {@link #commit()}.
 */
public class SettingsEditor {

	private final SharedPreferences mPreferences;
	private final SharedPreferences.Editor mEditor;

	SettingsEditor(SharedPreferences preferences) {
		mPreferences = preferences;
		mEditor = preferences.edit();
	}

	public Entry get(String key) {
		return new Entry(key);
	}

	public void setSetting(String key, String value) {
		mEditor.putString(key, value);
	}

	public void setSetting(String key, int value) {
		mEditor.putInt(key, value);
	}

	public void commit() {
		// commit writes synchronously; its success result is not passed on.
		mEditor.commit();
	}

	public class Entry {
		private final String mKey;

		private Entry(String key) {
			mKey = key;
		}

		public void setValue(String value) {
			mEditor.putString(mKey, value);
		}

		public void setValue(boolean value) {
			mEditor.putBoolean(mKey, value);
		}

		/**
		 * @return the stored value, "" when there is none
		 */
		public String getValue() {
			return mPreferences.getString(mKey, "");
		}

		public int getValueInt() {
			return mPreferences.getInt(mKey, 0);
		}
	}
}
