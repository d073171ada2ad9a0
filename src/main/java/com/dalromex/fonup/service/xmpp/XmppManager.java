/*
 * One lazily built instance serves the whole process. Only the contacts repository and the stored
 * error carry state; every other method returns a fixed answer or does nothing.
 */
package com.dalromex.fonup.service.xmpp;

import android.app.Activity;

import com.dalromex.fonup.service.xmpp.core.XmppContactsRepository;

/**
 * XMPP is off (VersionManager.XMPP), so this manager never connects: it is never registered, has
 * no account and an empty roster.
 */
public class XmppManager implements IXmppManager {
	private static XmppManager sInstance;

	private final XmppContactsRepository mContactsRepository = new XmppContactsRepository();
	/**
	 * Holds only what setLastRegistrationError stored, and is null until then.
	 */
	private XmppError mLastRegistrationError;

	/**
	 * Synchronized, so concurrent first calls still get the same instance.
	 */
	public static synchronized XmppManager getInstance() {
		if (sInstance == null) {
			sInstance = new XmppManager();
		}
		return sInstance;
	}

	@Override
	public IXmppContactsRepository getContactsRepository() {
		return mContactsRepository;
	}

	@Override
	public XmppAccount getAccount() {
		// Always null, so callers must cope with a missing account.
		return null;
	}

	@Override
	public boolean isRegistered() {
		return false;
	}

	@Override
	public XmppError getLastRegistrationError() {
		return mLastRegistrationError;
	}

	@Override
	public void setLastRegistrationError(XmppError error) {
		mLastRegistrationError = error;
	}

	@Override
	public void showXmppRegistrationErrorDialog(Activity activity, XmppAccount account, XmppError error) {
	}

	@Override
	public void removeListener(XmppListenerStub listener) {
	}
}
