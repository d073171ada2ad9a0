/*
 * Entry screen shown after login: it opens the SIP manager and asks the call manager for the
 * current calls, then starts the call screen if a call is active, otherwise the dialer. The dialer
 * gets the start intent's action and data unchanged. This screen closes itself right away, so it
 * never stays in the back stack.
 */
package com.dalromex.fonup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.fonup.dialer.DialerActivity;
import com.dalromex.fonup.sip.SipCallsManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

/**
 * Main screen after login: opens the SIP manager (the account registers once it is ready)
 * and shows the dialer (the one already open, if any), handing it the start's action and number, or
 * the call screen while a call goes on (e.g. one left with Back).
 */
public class DialerTabsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is opened before the calls are requested, so the call manager asked below
		// belongs to a manager in normal mode.
		VippieApplication.openSipManager();
		try {
			VippieApplication.getSipManager().getCallManager().requestCalls(new SipCallsManagerListenerStub() {
				@Override
				public void onCalls(ISipCall[] calls, ISipCall activeCall) {
					// With an active call the default call screen is chosen; otherwise CLEAR_TOP
					// brings an existing dialer forward and closes the screens above it.
					startActivity(activeCall != null ? SipCallsManager.getDefaultCallingActivityStartIntent()
							: new Intent(getIntent().getAction(), getIntent().getData(), DialerTabsActivity.this, DialerActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			});
		} catch (ISipCallsManager.SipCallsManagerException e) {
			// On failure nothing is started here; the error is only logged and the screen still
			// closes below.
			Log.e(e);
		}
		finish();
	}
}
