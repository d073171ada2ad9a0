/*
 * Reports an account failure with a long toast and finishes at once in onCreate, so it never shows
 * a screen of its own.
 */
package com.dalromex.fonup.contacts.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import com.dalromex.fonup.R;

public class AccountAuthenticatorFailActivity extends AccountAuthenticatorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Toast.makeText(this, getString(R.string.account_sth_failed), Toast.LENGTH_LONG).show();
		finish();

	}
}
