/*
 * Launcher and link entry point: it picks the first screen from the settings and forwards the
 * intent's action and data to it, then closes itself. The intro comes first when enabled and not
 * yet shown, then registration, then the main screen.
 */
package com.dalromex.fonup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.fonup.registration.intro.Intro;
import com.dalromex.fonup.registration.number.RegistrationActivity;
import com.dalromex.fonup.settings.AndroidSettings;
import com.dalromex.fonup.util.VersionManager;

/**
 * Entry of the app, also of tel: links and the phone's call and dial: leads to the intro, the
 * registration or, for a registered user, the main screen, which gets the link's action and number.
 */
public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidSettings settings = VippieApplication.getSettings();
		Class<?> next;
		if (VersionManager.INTRO_ENABLED && !settings.wasIntroShown()) {
			next = Intro.class;
		} else if (!settings.isRegistered()) {
			next = RegistrationActivity.class;
		} else {
			next = DialerTabsActivity.class;
		}
		// Passing on the action and data lets a tel: number survive the registration check and
		// reach DialerTabsActivity, which hands it to the dialer.
		startActivity(new Intent(getIntent().getAction(), getIntent().getData(), this, next));
		// Finishing keeps this routing screen out of the back stack.
		finish();
	}
}
