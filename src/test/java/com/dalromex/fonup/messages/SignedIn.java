package com.dalromex.fonup.messages;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

/**
 * The phone of a user who registered before: the app starts on the dialer and registers; the far
 * end has received nothing yet.
 */
public class SignedIn {

	public static Phone start() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settings_key_registered", true)
				.putString("settings_key_user_name", "48601234567").putString("settings_key_password", "secret").commit();
		ShadowPJSIPWrapper.RECEIVED.clear();
		return Phone.start();
	}
}
