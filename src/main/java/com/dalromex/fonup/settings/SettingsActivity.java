/*
 * Shows a preference screen built from R.xml.settings; the framework saves each change to the
 * default preferences, where AndroidSettings reads it.
 */
package com.dalromex.fonup.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalromex.fonup.R;

/**
 * Edits the settings {@link AndroidSettings} reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
