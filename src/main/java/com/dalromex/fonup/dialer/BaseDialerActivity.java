/*
 * Base of the dialer screen. onCreate sets the dialer layout, wires the five bottom-bar buttons to
 * one listener and registers a SIP manager listener, which onDestroy unregisters. Button clicks go
 * to abstract navigation methods that subclasses supply. SIP manager events are forwarded to empty
 * on* hooks that subclasses may override. Subclasses also get helpers that ask the SIP manager
 * about registration and start calls or chats through VippieApplication.
 */
package com.dalromex.fonup.dialer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.widget.Dialpad;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.SipUri;

/**
 * Dialer screen base: sets the dialer layout, opens the other screens from its bottom bar and turns
 * SIP manager events into the on* hooks. The hooks may be called off the UI thread.
 */
public abstract class BaseDialerActivity extends VippieActivity {

	/**
	 * Each of these ids must exist in R.layout.dialer_activity, because onCreate calls
	 * setOnClickListener on the findViewById result for each one without a null check.
	 */
	private static final int[] BOTTOM_BAR_BUTTONS = { R.id.dialer_bottom_contacts, R.id.dialer_bottom_callslog,
			R.id.dialer_bottom_messages, R.id.dialer_bottom_checkrate, R.id.dialer_bottom_settings };

	private View.OnClickListener mBottomBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the view id. An id not in the list falls through and does nothing.
			switch (v.getId()) {
			case R.id.dialer_bottom_contacts:
				contacts();
				break;
			case R.id.dialer_bottom_callslog:
				callslog();
				break;
			case R.id.dialer_bottom_messages:
				messages();
				break;
			case R.id.dialer_bottom_checkrate:
				// The rate check takes the number currently typed into the dialpad of this same
				// layout.
				checkRate(((Dialpad) findViewById(R.id.dialer_dialpad)).getNumber());
				break;
			case R.id.dialer_bottom_settings:
				settings();
				break;
			}
		}
	};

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
		for (int id : BOTTOM_BAR_BUTTONS) {
			findViewById(id).setOnClickListener(mBottomBarListener);
		}
		// Registered for the activity's whole life. onDestroy removes this same listener object,
		// so the field must keep the same instance.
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

	/**
	 * Subclasses return true for the keys they handle themselves. The default lets every key
	 * through to the system.
	 */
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

	protected abstract void settings();

	protected abstract void callslog();

	protected abstract void contacts();

	/**
	 * @param number the typed number, "" when none
	 */
	protected abstract void checkRate(String number);

	protected abstract void messages();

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
		// The prepared number, prefixed with "fonup", forms the first argument of the URI. The
		// number exactly as typed is passed along as well.
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
		SipUri sipuri = SipUri.create("fonup" + preparedNumber, "", number, "");
		VippieApplication.makeGsmCall(this, sipuri);
	}

	protected void makeCall(Contact contact) {
		// Both makeCall and sendMessage go through the contact's current phone, so which of the
		// contact's numbers is used depends on that selection.
		VippieApplication.makeCall(this, contact.getCurrentPhone().getUri(), 1);
	}

	/**
	 * Opens the chat with the contact's current phone.
	 */
	protected void sendMessage(Contact contact) {
		VippieApplication.sendMessageWithLogin(this, contact.getCurrentPhone().getUri());
	}
}
