package com.dalromex.fonup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.fonup.dialer.DialerActivity;

/**
 * Main screen after login: opens the SIP manager (the account registers once it is ready)
 * and shows the dialer (the one already open, if any), handing it the start's action and number.
 */
public class DialerTabsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VippieApplication.openSipManager();
		startActivity(new Intent(getIntent().getAction(), getIntent().getData(), this, DialerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
