package com.dalromex.fonup.dialer;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.SipUri;

/**
 * Dialer screen base: sets the dialer layout and turns SIP manager events into the on* hooks. The
 * hooks may be called off the UI thread.
 */
public abstract class BaseDialerActivity extends VippieActivity {

	private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			BaseDialerActivity.this.onRegistrationStarted();
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
			// The listener carries no expiry, so 0 is passed.
			BaseDialerActivity.this.onRegistrationResult(status, 0, regStateInfo);
		}

		@Override
		public void onReady(ISipManager sipManager) {
		}

		@Override
		public void onOpen(ISipManager sipManager) {
			onSipManagerOpen();
		}

		@Override
		public void onClose(ISipManager sipManager) {
			onSipManagerClose();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_activity);
		getSipManager().registerListener(mSipManagerListener);
	}

	@Override
	protected void onDestroy() {
		getSipManager().unregisterListener(mSipManagerListener);
		super.onDestroy();
	}

	/**
	 * Keys reported by isKeyHandled are consumed here, so that onKeyUp gets them and the system
	 * does not act on them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isKeyHandled(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean isKeyHandled(int keyCode) {
		return false;
	}

	protected ISipManager getSipManager() {
		return VippieApplication.getSipManager();
	}

	protected boolean isRegistered() {
		return getSipManager().isRegistered();
	}

	protected boolean isTryingToRegister() {
		return getSipManager().isRegistering();
	}

	protected void onSipManagerOpen() {
	}

	protected void onSipManagerClose() {
	}

	protected void onRegistrationStarted() {
	}

	protected void onRegistrationResult(int regCode, int regExpires, String regReason) {
	}

	protected void onNewVoiceMessages(int newCount, int count) {
	}

	protected void onMwiOpen(ISipMwiManager mwiManager) {
	}

	protected void onMwiClose() {
	}

	/**
	 * Paid call to a phone number through the gateway ("fonup" + prepared number).
	 */
	protected void makeDialpadCall(String number) {
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
		SipUri sipuri = SipUri.create("fonup" + preparedNumber, "", number, "");
		VippieApplication.makeGsmCall(this, sipuri);
	}

	protected void makeCall(Contact contact) {
		VippieApplication.makeCall(this, contact.getCurrentPhone().getUri(), 1);
	}

	/**
	 * Opens the chat with the contact's current phone.
	 */
	protected void sendMessage(Contact contact) {
		VippieApplication.sendMessageWithLogin(this, contact.getCurrentPhone().getUri());
	}
}
