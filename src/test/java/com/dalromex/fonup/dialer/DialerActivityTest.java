/*
 * Checks the dialer screen of a registered phone: the status bar against the registration result
 * the shadow SIP wrapper is set to give, and the dialpad's typing, deleting, held keys and
 * vibration. It also covers the bottom bar, quitting, and how tel: links are routed. Each test
 * starts its own phone through RegisteredPhone and reads the screen dump for view ids, texts and
 * drawable names.
 */
package com.dalromex.fonup.dialer;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.RegisteredPhone;
import com.dalromex.fonup.registration.number.RegistrationActivity;
import com.dalromex.fonup.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

	@Test
	public void theStatusBarFollowsTheRegistration() {
		String screen = RegisteredPhone.start().screen();
		assertTrue(screen, screen.contains("status_register TextView \"Registered\""));
		assertTrue(screen, screen.contains("status_vippie_presence_icon ImageView [ic_status_green]"));

		// Set before the next phone starts: with registers(0) the status stays at Registering…,
		// and with 403 it becomes Not registered; the icon is gray in both cases.
		ShadowPJSIPWrapper.registers(0);
		screen = RegisteredPhone.start().screen();
		assertTrue(screen, screen.contains("status_register TextView \"Registering…\"") && screen.contains("[ic_status_gray]"));

		ShadowPJSIPWrapper.registers(403);
		screen = RegisteredPhone.start().screen();
		assertTrue(screen, screen.contains("status_register TextView \"Not registered\"") && screen.contains("[ic_status_gray]"));
	}

	@Test
	public void theDialpadTypesDeletesAddsAndClears() {
		Phone phone = RegisteredPhone.start();
		assertFalse(phone.screen().contains("clear_number_icon"));
		phone.act("tap dialpad_key_6");
		phone.act("tap dialpad_key_0");
		String screen = phone.act("tap dialpad_key_1");
		// Once a number is typed, the add-contact and clear icons appear.
		assertTrue(screen, screen.contains("dialpad_number TextView \"601\"") && screen.contains("add_contact_icon") && screen.contains("clear_number_icon"));
		assertTrue(phone.act("tap dialpad_btn_backspace").contains("dialpad_number TextView \"60\""));
		// the phone's own contacts app takes the number
		assertTrue(phone.act("tap add_contact_icon").contains("action=android.intent.action.INSERT;type=vnd.android.cursor.dir/contact;S.phone=60;"));
		// Holding backspace clears the whole number and hides the clear icon again.
		screen = phone.act("hold dialpad_btn_backspace");
		assertTrue(screen, screen.contains("dialpad_number TextView \"\"") && !screen.contains("clear_number_icon"));
		// A star on its own is enough for the clear icon to appear.
		phone.act("tap dialpad_key_star");
		assertTrue(phone.act("tap clear_number_icon").contains("dialpad_number TextView \"\""));
	}

	@Test
	public void aHeldKeyCyclesThroughItsCharacters() {
		Phone phone = RegisteredPhone.start();
		View key = phone.find("dialpad_key_2");
		long now = SystemClock.uptimeMillis();
		// Down and up are sent by hand 1300 ms apart, so the key counts as held. The later wait
		// lets the result settle, and key 2 held this long types b.
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		phone.waitFor(1300);
		key.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, 5, 5, 0));
		phone.waitFor(1000);
		assertTrue(phone.screen().contains("dialpad_number TextView \"b\""));
	}

	@Test
	public void keysVibrateAsTheSettingsSay() {
		Phone phone = RegisteredPhone.start();
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		phone.act("tap dialpad_key_5");
		// A single key tap vibrates for 30 ms.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());

		// The setting is changed directly in preferences. The dialer is then left for settings and
		// resumed before the next tap is checked.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("settings_key_buttons_vibration", false).commit();
		phone.act("tap dialer_bottom_settings");
		phone.act("back");
		// cancel() ends the earlier vibration, so isVibrating reflects only the next tap.
		vibrator.cancel();
		phone.act("tap dialpad_key_5");
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void theBottomBarOpensTheOtherScreens() {
		Phone phone = RegisteredPhone.start();
		phone.act("tap dialer_bottom_settings");
		assertEquals(SettingsActivity.class, phone.top().getClass());
		phone.act("back");
		assertEquals(DialerActivity.class, phone.top().getClass());
		phone.act("tap dialpad_key_4");
		phone.act("tap dialpad_key_8");
		// Check rate takes the typed 48 into its number field.
		String screen = phone.act("tap dialer_bottom_checkrate");
		assertTrue(screen, phone.top() instanceof CheckrateActivity && screen.contains("checkrate_number EditText \"48\""));
	}

	/** Quit closes the app, and the SIP service, stopping itself, leaves no notification. */
	@Test
	public void quitClosesTheApp() {
		Phone phone = RegisteredPhone.start();
		// A running registered phone shows exactly one notification.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
		phone.act("menu dialer_menu_quit");
		// The 1.5 s wait lets the quit finish. top() is null once no activity is left, and the
		// notification is gone too.
		phone.waitFor(1500);
		assertNull(phone.top());
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
	}

	/** A tel: link goes through the app's start: the registration first, else a call on the one registered dialer, whatever is on top. */
	@Test
	public void aTelLinkIsCalledThroughTheApp() {
		Phone phone = Phone.start();
		// Without a registered user, the link ends on the registration screen.
		phone.act("open tel:601234567");
		assertTrue(phone.top() instanceof RegistrationActivity);
		phone = RegisteredPhone.start();
		phone.act("tap dialer_bottom_settings");
		// Opened while settings is on top, the link still places the call.
		String screen = phone.act("open tel:601234567");
		assertTrue(screen, phone.top() instanceof BaseCallingActivity && screen.contains("active_call_uri TextView \"601234567\""));
		// The SIP user is fonup, then the country code 48, then the dialed 601234567.
		assertEquals("fonup48601234567", ContentViewActiveCallTest.activeCall().getUri().getUser());
		phone.act("tap active_call_end");
		phone.act("menu dialer_menu_quit");
		phone.waitFor(1500);
		// After quitting, a link with a + number is called as written. The dialer comes back
		// underneath the call screen and registers, so there are two activities.
		screen = phone.act("open tel:+48601000000");
		assertTrue(screen, screen.contains("active_call_uri TextView \"+48601000000\""));
		assertEquals(2, phone.activities().size());
		assertTrue(phone.activities().get(0) instanceof DialerActivity && VippieApplication.getSipManager().isRegistered());
	}
}
