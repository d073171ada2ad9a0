package com.dalromex.fonup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.fonup.dialer.DialerActivity;

/**
 * Main screen after login: opens the SIP manager (the account registers once it is ready)
 * and shows the dialer.
 */
public class DialerTabsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VippieApplication.openSipManager();
		startActivity(new Intent(this, DialerActivity.class));
		finish();
	}
}
