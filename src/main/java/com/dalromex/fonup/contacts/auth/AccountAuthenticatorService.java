/*
 * Binds the system account manager to an authenticator that turns every add into a launch of the
 * failure screen. It reports no features, and refuses property editing and tokens. hasAccount lets
 * the app check whether a sync account of a given name already exists.
 */
package com.dalromex.fonup.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dalromex.fonup.util.VersionManager;

/**
 * Authenticator of the contacts-sync account type VersionManager.SYNC_ACC_TYPE. The app adds its
 * account itself (BaseRegistrationActivity), so adding one from the system settings only shows
 * AccountAuthenticatorFailActivity; nothing else is supported.
 */
public class AccountAuthenticatorService extends Service {

	/**
	 * Created on the first bind and reused for later binds to the same service instance.
	 */
	private Authenticator mAuthenticator;

	public static boolean hasAccount(Context context, String accountName) {
		// Names must match exactly, case included, and accounts of other types are ignored.
		for (Account account : AccountManager.get(context).getAccountsByType(VersionManager.SYNC_ACC_TYPE)) {
			if (account.name.equals(accountName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (mAuthenticator == null) {
			mAuthenticator = new Authenticator(this);
		}
		return mAuthenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {

		private Context mContext;

		Authenticator(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			// The response travels with the intent so the failure screen can answer the account
			// manager's request.
			Intent intent = new Intent(mContext, AccountAuthenticatorFailActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			// Returning KEY_INTENT instead of an account makes the account manager start that
			// screen; no account is added here.
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// Editing properties and getAuthToken throw, while confirmCredentials,
			// getAuthTokenLabel and updateCredentials return null.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle result = new Bundle();
			// Every request is answered false, whatever features are asked for.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
	}
}
