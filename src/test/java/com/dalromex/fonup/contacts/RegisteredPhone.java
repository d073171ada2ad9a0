package com.dalromex.fonup.contacts;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/**
 * The phone of a user who registered before, in Poland: the app starts on the dialer and registers.
 */
public class RegisteredPhone {

	public static Phone start() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settings_key_registered", true)
				.putString("settings_key_user_name", "fon48700100200").putString("settings_key_password", "secret")
				.putString("settings_key_country_code", "48").commit();
		return Phone.start();
	}
}
