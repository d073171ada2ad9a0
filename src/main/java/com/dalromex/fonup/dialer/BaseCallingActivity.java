/*
 * Hosts the calling screen. onCreate builds a ContentViewActiveCall over the SIP call and audio
 * managers and starts two state holders refreshing: the view itself and mCallsState, which closes
 * the activity once no active call is left. onResume marks the view shown, activity results are
 * passed on to the view, and onDestroy stops both holders from refreshing. The volume keys set the
 * call volume instead of the system volume.
 */
package com.dalromex.fonup.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.ContactAvatarRetriever;
import com.dalromex.fonup.sip.SipCallsManagerStateHolder;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

/**
 * Calling screen, started for com.dalromex.fonup.ACTION_SIP_OUTGOING_CALL and
 * ACTION_SIP_INCOMING_CALL. Shows the calls while any exist and closes when the last one ends.
 */
public class BaseCallingActivity extends VippieActivity {

	/**
	 * The call a transfer was started for, kept while the contact picker is open.
	 */
	public static ISipCall sCallToTransfer;

	/**
	 * Created in onCreate and used by every later lifecycle method, so those methods depend on
	 * onCreate having run.
	 */
	private ContentViewActiveCall mContentView;

	private SipCallsManagerStateHolder mCallsState = new SipCallsManagerStateHolder() {
		@Override
		protected void onCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
			// A null active call is taken to mean the last call has ended. The view is marked
			// hidden before finish, so it no longer counts as visible while the activity closes.
			if (activeCall == null) {
				mContentView.onHide();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calling_activity);
		ISipManager sipManager = VippieApplication.getSipManager();
		mContentView = new ContentViewActiveCall(this, sipManager.getCallManager(), sipManager.getAudioManager(), new ContactAvatarRetriever());
		// Both holders are switched to keep refreshing before their first refresh, so later call
		// changes keep reaching them. onDestroy turns this off again.
		mContentView.setKeepRefreshed(true);
		mCallsState.setKeepRefreshed(true);
		// If the first refresh fails, the error is only logged. The screen stays open with
		// whatever state the holders have.
		try {
			mContentView.refresh();
			mCallsState.refresh();
		} catch (ISipCallsManager.SipCallsManagerException e) {
			Log.e(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mContentView.onShow();
	}

	/**
	 * The volume keys set the call volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			VippieApplication.getSipManager().getAudioManager().incVolume();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			VippieApplication.getSipManager().getAudioManager().decVolume();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mContentView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// mCallsState stops refreshing here, and the view's onDestroy does the same for the view.
		// After teardown, neither one follows the calls any longer.
		mCallsState.setKeepRefreshed(false);
		mContentView.onDestroy();
		super.onDestroy();
	}
}
