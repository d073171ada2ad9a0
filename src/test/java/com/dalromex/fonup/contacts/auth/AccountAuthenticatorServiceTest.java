/*
 * Checks that adding an account through the system account authenticator, on a freshly started
 * phone, ends on the registration screen with a failure toast. The test binds
 * AccountAuthenticatorService directly and calls addAccount with a response stub that captures the
 * result bundle. It then starts the intent from that bundle itself, as the system would.
 */
package com.dalromex.fonup.contacts.auth;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.fonup.registration.number.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorServiceTest {

	@Test
	public void addingAnAccountFromTheSystemShowsTheFailureScreen() throws Exception {
		Phone phone = Phone.start();
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the authenticator is bound, so its calls are permitted under the test
		// runtime.
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// The array has one slot so the anonymous response can hand the bundle back, because a
		// local captured by an inner class must be final.
		final Bundle[] result = new Bundle[1];
		// onBind with the authenticator intent action returns the binder, and asInterface wraps it
		// so the calls go through the same interface the system uses.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(AccountAuthenticatorService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		// Only onResult records anything. If the bundle has not arrived by the time this call
		// returns, result[0] is still null and starting its intent throws.
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				result[0] = value;
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
			}
		}, "com.vippieid", null, null, new Bundle());
		// The intent is started from the application context, not an activity, so it needs
		// FLAG_ACTIVITY_NEW_TASK.
		app.startActivity(((Intent) result[0].getParcelable(AccountManager.KEY_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		phone.settle();
		assertTrue(phone.screen().contains("toast: Something went wrong with the account"));
		assertEquals(RegistrationActivity.class, phone.top().getClass());
	}
}
