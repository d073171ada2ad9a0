/*
 * Drives the ID-based sign-up and login screens through the scripted Phone. The Phone takes text
 * commands such as open, type, tap and back, and returns the screen as text, which the tests
 * search for toasts and dialog lines. One test follows an ID from sign-up, through the e-mail
 * activation link, to the dialer. One collects the refusals the forms show. One checks how the
 * login form reacts to the account type radios and to a typed international number.
 */
package com.dalromex.fonup.registration.id;

import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.DialerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Command that brings up the login screen. It is reused after registration to show that the
	 * screen forwards straight to the dialer.
	 */
	private static final String LOGIN = "open com.dalromex.fonup.registration.id.LoginActivity";

	private Phone mPhone;

	/**
	 * Reads the current text of the view found by its id name on the top screen. The view must be
	 * a TextView or the cast fails.
	 */
	private String text(String id) {
		return ((TextView) mPhone.find(id)).getText().toString();
	}

	/**
	 * Builds the line a toast with this string resource shows in the screen dump, so assertions
	 * follow the resource text.
	 */
	private String toast(int id) {
		return "toast: " + RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void anIdSignsUpIsActivatedByItsEmailLinkAndLogsIn() {
		mPhone = Phone.start();
		mPhone.act("open com.dalromex.fonup.registration.id.RegistrationActivity");
		mPhone.act("type registration_user_login janek2000");
		mPhone.act("type registration_vippie_pass_value secret1");
		mPhone.act("type registration_vippie_pass_value_conf secret1");
		mPhone.act("type registration_vippie_email_value janek@mail.example");
		String screen = mPhone.act("tap registration_vippie_button");
		// Takes the activation link out of the screen dump. (?s) lets .* cross line breaks, and
		// the group keeps the run of non-spaces after "open" in the e-mail line addressed to the
		// new user.
		String link = screen.replaceAll("(?s).*e-mail to janek@mail.example: .* open (\\S+)\\).*", "$1");
		assertTrue(link, link.startsWith("https://activation.example/"));

		// Confirming the sign-up dialog lands on the login screen, with the new ID and password
		// already filled in.
		mPhone.act("tap button1");
		assertEquals(LoginActivity.class, mPhone.top().getClass());
		assertEquals("janek2000", text("registration_user_login"));
		assertEquals("secret1", text("registration_vippie_pass_value"));
		// Until the link is opened, the login is refused as not activated.
		assertTrue(mPhone.act("tap registration_vippie_pass_button").contains(toast(R.string.registration_not_activated)));

		// Opening the link activates the account, and the server's answer shows as an OK toast.
		assertTrue(mPhone.act("open " + link).contains("toast: OK"));
		mPhone.act("tap registration_vippie_pass_button");
		mPhone.act("tap button1");
		assertEquals(DialerActivity.class, mPhone.top().getClass());
		// An ID login gets a user name of 52 followed by four digits, and the chosen ID becomes
		// the display name.
		assertTrue(VippieApplication.getSettings().getUserName().matches("52\\d{4}"));
		assertEquals("janek2000", VippieApplication.getSettings().getDisplayName());

		// registered: the login screen leads straight on to the dialer
		mPhone.act(LOGIN);
		assertEquals(DialerActivity.class, mPhone.top().getClass());
	}

	@Test
	public void signUpAndLoginRefusalsAreShown() {
		mPhone = Phone.start();
		mPhone.act("open com.dalromex.fonup.registration.id.RegistrationActivity");
		mPhone.act("type registration_user_login 1janek");
		// A login starting with a digit is refused before the other fields are filled.
		assertTrue(mPhone.act("tap registration_vippie_button").contains(toast(R.string.registration_invalid_user)));
		mPhone.act("type registration_user_login marta2000");
		mPhone.act("type registration_vippie_pass_value secret1");
		mPhone.act("type registration_vippie_pass_value_conf secret1");
		mPhone.act("type registration_vippie_email_value marta@mail.example");
		mPhone.act("tap registration_vippie_button");
		mPhone.act("tap button1");
		// A second sign-up with the now-taken ID and a new e-mail is refused with the server's own
		// message. A fresh ID with the first e-mail is then refused as a used e-mail.
		mPhone.act("open com.dalromex.fonup.registration.id.RegistrationActivity");
		mPhone.act("type registration_user_login marta2000");
		mPhone.act("type registration_vippie_pass_value secret1");
		mPhone.act("type registration_vippie_pass_value_conf secret1");
		mPhone.act("type registration_vippie_email_value marta2@mail.example");
		assertTrue(mPhone.act("tap registration_vippie_button").contains("toast: This FONup ID is already taken"));
		mPhone.act("type registration_user_login marta2001");
		mPhone.act("type registration_vippie_email_value marta@mail.example");
		assertTrue(mPhone.act("tap registration_vippie_button").contains(toast(R.string.registration_used_email)));

		// Back returns to the login screen with the ID prefilled, where a wrong password is
		// refused. An activation link with an unknown code gives the server-error toast.
		mPhone.act("back");
		mPhone.act("type registration_vippie_pass_value secret2");
		assertTrue(mPhone.act("tap registration_vippie_pass_button").contains(toast(R.string.registration_wrong_user_pass)));
		assertTrue(mPhone.act("open https://activation.example/activate?code=0").contains(toast(R.string.regstate_server_error)));
	}

	@Test
	public void theLoginScreenFollowsTheUser() {
		mPhone = Phone.start();
		mPhone.act(LOGIN);
		// The account type radios swap the hint of the login field.
		mPhone.act("tap radio_abo");
		assertEquals("Login", ((TextView) mPhone.find("registration_user_login")).getHint().toString());
		mPhone.act("tap radio_prepaid");
		assertEquals("Your FONup ID", ((TextView) mPhone.find("registration_user_login")).getHint().toString());

		// Typing an international number as the login moves the country spinner to the matching
		// country.
		mPhone.act("type registration_user_login +48601234567");
		mPhone.act("type registration_vippie_pass_value secret1");
		assertTrue(((Spinner) mPhone.find("registration_country_spiner")).getSelectedItem().toString().contains("[PL]"));

		// The register link opens number registration, and back from there returns to login.
		// Another back sends the home intent, and the login activity still counts as the top one.
		mPhone.act("tap register_id");
		assertEquals(com.dalromex.fonup.registration.number.RegistrationActivity.class, mPhone.top().getClass());
		mPhone.act("back");
		assertTrue(mPhone.act("back").contains("android.intent.category.HOME"));
		assertEquals(LoginActivity.class, mPhone.top().getClass());
	}
}
