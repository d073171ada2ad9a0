/*
 * Sets up the default shared preferences of the Robolectric application so the phone starts as a
 * user who has already registered, then starts it. The preferences are committed before
 * Phone.start() runs, so the app finds them on launch.
 */
package com.dalromex.fonup.contacts;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/**
 * The phone of a user who registered before: the app starts on the dialer and registers.
 */
public class RegisteredPhone {

	/** A user in Poland. */
	public static Phone start() {
		// Stores the country code first. commit() writes synchronously, so the value is in place
		// before the login overload starts the phone.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_key_country_code", "48").commit();
		return start("fon48700100200");
	}

	public static Phone start(String login) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settings_key_registered", true)
				.putString("settings_key_user_name", login).putString("settings_key_password", "secret").commit();
		return Phone.start();
	}
}
