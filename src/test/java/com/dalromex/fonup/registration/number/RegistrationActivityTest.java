/*
 * Exercises number registration end to end through the scripted Phone and the test servers. The
 * steps covered are asking for an SMS code, sending it with a password and e-mail, and the
 * refusals for short numbers, other senders, wrong codes and too many attempts. Also covered are
 * the callback fallback and the never-got report, the SIM prefill, the terms links, contact
 * handles, login on a fresh install and adding a second number. The helpers share mPhone and must
 * run in order, askForCode, then sendCode, because each acts on the screen the previous one left.
 */
package com.dalromex.fonup.registration.number;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.DialerActivity;
import com.dalromex.fonup.dialer.SimpleWebView;
import com.jalvatra.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	private Phone mPhone;

	private String text(String id) {
		return ((TextView) mPhone.find(id)).getText().toString();
	}

	private String toast(int id) {
		return "toast: " + RuntimeEnvironment.getApplication().getString(id);
	}

	/** Poland, the number, register, OK: the server's SMS brings the code into the form. */
	private void askForCode(String number) {
		mPhone.act("select registration_country_spiner 158");
		mPhone.act("type registration_phone_number_value " + number);
		mPhone.act("tap registration_register_button");
		// The confirm button differs: the change-number pop-up uses button_ok, and other screens
		// use the standard dialog's positive button1.
		mPhone.act(mPhone.top() instanceof ChangeNumberPopUpActivity ? "tap button_ok" : "tap button1");
	}

	/**
	 * Fills the code and the rest of the form, taps send and returns the screen dump, so callers
	 * can look for toasts.
	 */
	private String sendCode(String code) {
		mPhone.act("type verification_code_value " + code);
		mPhone.act("type user_password_value secret1");
		mPhone.act("type user_password2_value secret1");
		mPhone.act("type email_value jan@mail.example");
		return mPhone.act("tap registration_send_code_button");
	}

	/**
	 * Starts a fresh phone, which must open on number registration. It then registers the number
	 * with the code the SMS put into the form and confirms the final dialog.
	 */
	private void register(String number) {
		mPhone = Phone.start();
		assertTrue(mPhone.top() instanceof RegistrationActivity);
		askForCode(number);
		String code = text("verification_code_value");
		// The code itself is the failure message when it is not four digits.
		assertTrue(code, code.matches("\\d{4}"));
		mPhone.act("type zip_value 00950");
		sendCode(code);
		mPhone.act("tap button1");
	}

	@Test
	public void numberRegistersWithTheSmsCodeAndTheNextStartShowsTheDialer() {
		register("601234567");
		assertEquals(DialerActivity.class, mPhone.top().getClass());
		Settings settings = VippieApplication.getSettings();
		assertTrue(settings.isRegistered());
		// A number login is 51 followed by four digits. The stored registration number is the
		// country code plus the local number, with no plus sign.
		assertTrue(settings.getUserName().matches("51\\d{4}"));
		assertEquals("48601234567", settings.getRegistrationNumber());

		// Once registered, a new start goes straight to the dialer.
		mPhone = Phone.start();
		assertEquals(DialerActivity.class, mPhone.top().getClass());
	}

	@Test
	public void shortNumbersOtherSendersAndWrongCodesAreRefused() {
		mPhone = Phone.start();
		mPhone.act("type registration_phone_number_value 1234");
		assertTrue(mPhone.act("tap registration_register_button").contains(toast(R.string.registration_wrong_number_length)));
		// typed with its country code: the spinner follows and the number keeps its local part
		mPhone.act("type registration_phone_number_value +48 601 000 001");
		// The confirm text shows the number as +48601000001, without the spaces that were typed.
		assertTrue(mPhone.act("tap registration_register_button").contains("+48601000001 "));
		mPhone.act("tap button1");
		String code = text("verification_code_value");
		// An SMS from another sender with a different code leaves the field unchanged.
		mPhone.act("sms +48500100200 Twoj kod FONup to: 0000");
		assertEquals(code, text("verification_code_value"));

		// A two-digit code is refused as invalid.
		assertTrue(sendCode("12").contains(toast(R.string.registration_invalid_verification_code)));
		// Makes a wrong code one above the real one, wrapped to four digits: 0123 becomes 0124,
		// and 9999 becomes 0000.
		String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
		// Three wrong tries each get the wrong-code toast and leave send enabled. The fourth try
		// is refused as too many attempts, even with the right code.
		for (int i = 0; i < 3; i++) {
			String screen = sendCode(wrong);
			assertTrue(screen, screen.contains(toast(R.string.registration_wrong_authorisation_code)));
			assertTrue(mPhone.find("registration_send_code_button").isEnabled());
		}
		assertTrue(sendCode(code).contains(toast(R.string.registration_too_many_authorisation_attempts)));

		// Back shows the number step again, editable, and nothing is registered.
		mPhone.act("tap registration_back_button");
		assertTrue(mPhone.find("registration_register_button").isShown());
		assertTrue(mPhone.find("registration_phone_number_value").isEnabled());
		assertFalse(VippieApplication.getSettings().isRegistered());
	}

	@Test
	public void aCallbackBringsTheCodeAndOnceUsedTheNeverGotReportIsSent() {
		mPhone = Phone.start();
		askForCode("601000002");
		// Choosing "never got" and confirming starts a callback that reads the code to the number.
		// The countdown shows 01:xx or 02:xx.
		mPhone.act("tap registration_never_get");
		String screen = mPhone.act("tap button1");
		assertTrue(screen, screen.contains("FONup calls +48601000002 and reads the code"));
		assertTrue(screen.contains(toast(R.string.registration_callback_started)));
		assertTrue(text("registration_countdown").matches("0[12]:\\d\\d"));

		// Moves the main looper's clock 121 seconds on and settles the Phone. After that, "never
		// got" leads through a feedback e-mail form to the we-will-get toast.
		ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
		mPhone.settle();
		mPhone.act("tap registration_never_get");
		mPhone.act("tap button1");
		mPhone.act("type feedback_email jan@mail.example");
		assertTrue(mPhone.act("tap button1").contains(toast(R.string.registration_we_will_get)));
	}

	@Test
	public void theSimGivesTheCountryAndTheNumber() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM's line number and country are set on the shadow TelephonyManager before the
		// start. The form then opens with the local part and confirms the full number.
		shadowOf(telephony).setLine1Number("+48601234567");
		shadowOf(telephony).setSimCountryIso("pl");
		mPhone = Phone.start();
		assertEquals("601234567", text("registration_phone_number_value"));
		assertTrue(mPhone.act("tap registration_register_button").contains("+48601234567 "));
	}

	@Test
	public void termsAndPrivacyOpenInTheWebView() {
		mPhone = Phone.start();
		Application app = RuntimeEnvironment.getApplication();
		mPhone.act("tap registration_terms");
		// The web view is the first child of the content view, and its last loaded URL must equal
		// the EULA string resource.
		View web = mPhone.top().getWindow().getDecorView().findViewById(android.R.id.content);
		assertTrue(mPhone.top() instanceof SimpleWebView);
		assertEquals(app.getString(R.string.dialer_eula), shadowOf((android.webkit.WebView) ((android.view.ViewGroup) web).getChildAt(0)).getLastLoadedUrl());
		mPhone.act("back");
		mPhone.act("tap registration_privacy");
		web = mPhone.top().getWindow().getDecorView().findViewById(android.R.id.content);
		assertEquals(app.getString(R.string.dialer_privacy), shadowOf((android.webkit.WebView) ((android.view.ViewGroup) web).getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void withTheOwnNumberInThePhoneBookTheAppUsersGetTheirHandles() {
		Phone phone = Phone.start();
		// The contacts are in the book before registering with the own number 601000005. The
		// screen dump taken while login 510002 rings must name Bob Kowalski in active_call_uri.
		phone.addContact("Adam Nowak", "601000005");
		phone.addContact("Bob Kowalski", "605100202");
		register("601000005");
		String screen = mPhone.act("ring 510002");
		mPhone.act("hangup");
		assertTrue(screen, screen.contains("active_call_uri TextView \"Bob Kowalski\""));
	}

	@Test
	public void aRegisteredNumberLogsInWithItsPasswordOnAFreshInstall() {
		register("601000006");
		String login = VippieApplication.getSettings().getUserName();
		// Clearing the default preferences drops the stored registration. Logging in with the
		// number in + form and the password must bring back the same login and number.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		mPhone = Phone.start();
		mPhone.act("open com.dalromex.fonup.registration.id.LoginActivity");
		mPhone.act("type registration_user_login +48601000006");
		mPhone.act("type registration_vippie_pass_value secret1");
		mPhone.act("tap registration_vippie_pass_button");
		mPhone.act("tap button1");
		assertEquals(login, VippieApplication.getSettings().getUserName());
		assertEquals("48601000006", VippieApplication.getSettings().getRegistrationNumber());
	}

	@Test
	public void aSecondNumberJoinsTheAccountInThePopUp() {
		register("601000003");
		String login = VippieApplication.getSettings().getUserName();
		Application app = RuntimeEnvironment.getApplication();
		// The pop-up is started as a new task with the add-number action, and settle lets it open.
		// The second number joins the existing account, so the login stays the same and only the
		// registration number changes.
		app.startActivity(RegistrationActivity.addNumberUpdateAction(new Intent(app, ChangeNumberPopUpActivity.class))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		mPhone.settle();
		askForCode("601000004");
		sendCode(text("verification_code_value"));
		assertEquals(app.getString(R.string.registration_set_new_number_set), text("dialog_base_msg"));
		mPhone.act("tap button_ok");
		assertEquals(DialerActivity.class, mPhone.top().getClass());
		assertEquals("48601000004", VippieApplication.getSettings().getRegistrationNumber());
		assertEquals(login, VippieApplication.getSettings().getUserName());
	}
}
