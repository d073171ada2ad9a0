/*
 * Extends the library siplink manager so the first siplink message of a session also triggers a
 * fetch of offline SMS and voicemail messages, after which siplink counts as supported.
 */
package com.dalromex.fonup.sip;

import com.jalvatra.sip.AbstractSiplinkManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.util.Log;

public class SiplinkManager extends AbstractSiplinkManager {

	/**
	 * False until a message arrives. close clears it, so the next session's first message fetches
	 * again.
	 */
	private boolean mIsSupported;
	
	@Override
	protected void open(ISipManager manager) {
		super.open(manager);
	}

	@Override
	protected void close() {
		mIsSupported = false;
		super.close();
	}

	@Override
	public boolean isSupported() {
		
		return mIsSupported;
	}

	@Override
	protected void onSiplinkMessage(ISiplinkManager.SiplinkMessage siplinkMessage) {
		// Each fetch has its own try, so an SMS failure still lets the voicemail fetch run, and
		// the super handler is always reached.
		if (!mIsSupported) {
			try {
				Log.d("SiplinkManager: call get offline sms messages");
				getSmsMessages();
			} catch (Exception e) {
				Log.e(e);
			}
			
			try {
				Log.d("SiplinkManager: call get voicemail messages");
				getVoicemailMessages();
			} catch (Exception e) {
				Log.e(e);
			}
		}
		
		mIsSupported = true;
		super.onSiplinkMessage(siplinkMessage);
	}
	
}
