/*
 * Checks the intro with its consent checkboxes: a consent button opens its term page, the all box
 * ticks all four consents, and skip leads to number registration. Registration is also where a
 * second start lands.
 */
package com.dalromex.fonup.registration.intro;

import android.widget.CheckBox;

import com.dalromex.fonup.registration.number.RegistrationActivity;
import com.dalromex.fonup.registration.terms.term3;
import com.dalromex.fonup.util.VersionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void theIntroShowsTheConsentsOnceAndLeadsToRegistration() {
		// The flag is static and shared across tests, so it is reset in finally even when an
		// assertion fails.
		VersionManager.INTRO_ENABLED = true;
		try {
			Phone phone = Phone.start();
			assertEquals(Intro.class, phone.top().getClass());
			phone.act("tap button_zgoda3");
			assertEquals(term3.class, phone.top().getClass());
			phone.act("back");
			phone.act("tap checkBox_all");
			for (int i = 1; i <= 4; i++) {
				assertTrue(((CheckBox) phone.find("checkBox_zgoda" + i)).isChecked());
			}
			phone.act("tap skip");
			assertEquals(RegistrationActivity.class, phone.top().getClass());
			// A fresh start no longer shows the intro.
			assertEquals(RegistrationActivity.class, Phone.start().top().getClass());
		} finally {
			VersionManager.INTRO_ENABLED = false;
		}
	}
}
