/*
 * A calls-state holder for the calling screen's content that also tracks whether it is shown.
 * onShow sets that flag, onHide clears it, and onDestroy stops refreshing.
 */
package com.dalromex.fonup.dialer;

import android.content.Intent;

import com.dalromex.fonup.sip.SipCallsManagerStateHolder;

/**
 * Content of the calling screen: follows the calls while shown. Must be built on the UI thread.
 */
public abstract class ContentView extends SipCallsManagerStateHolder {

	private boolean mVisible;

	public boolean isVisible() {
		return mVisible;
	}

	public void onShow() {
		mVisible = true;
	}

	public void onHide() {
		mVisible = false;
	}

	public void onDestroy() {
		setKeepRefreshed(false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
