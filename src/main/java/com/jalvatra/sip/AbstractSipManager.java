/*
 * Holds the state shared by SIP managers: the listener list, the current profile, the registering
 * flag and the last registration status. Subclasses call onOpen, onReady, onClose, setRegistering
 * and onRegistrationResult, and each of these calls every listener in turn.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners, the profile and the registration state; the stack itself is reached by
 * the subclass. Listeners stay registered across close and open.
 */
public abstract class AbstractSipManager implements ISipManager {

	/**
	 * Copy-on-write, so a listener can register or unregister from inside a callback without
	 * breaking the loops below. addIfAbsent keeps each listener only once.
	 */
	private final CopyOnWriteArrayList<SipManagerListener> mListeners = new CopyOnWriteArrayList<SipManagerListener>();
	private SipProfile mSipProfile;
	private boolean mRegistering;
	/**
	 * Last status given to onRegistrationResult. It is 0 until the first result, and only 200
	 * counts as registered.
	 */
	private int mStatus = 0;

	@Override
	public void registerListener(SipManagerListener listener) {
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		mListeners.remove(listener);
	}

	protected void onOpen() {
		for (SipManagerListener listener : mListeners) {
			listener.onOpen(this);
		}
	}

	protected void onReady() {
		for (SipManagerListener listener : mListeners) {
			listener.onReady(this);
		}
	}

	protected void onClose() {
		for (SipManagerListener listener : mListeners) {
			listener.onClose(this);
		}
	}

	@Override
	public void close() {
		// Only the flag is reset; the status and the listeners are kept.
		mRegistering = false;
	}

	protected synchronized void setRegistering(boolean registering) {
		mRegistering = registering;
		if (registering) {
			for (SipManagerListener listener : mListeners) {
				listener.onRegistrationStarted(this);
			}
		}
	}

	@Override
	public synchronized boolean isRegistering() {
		return mRegistering;
	}

	@Override
	public synchronized boolean isRegistered() {
		return mStatus == 200;
	}

	protected void onRegistrationResult(int status) {
		onRegistrationResult(status, null);
	}

	protected void onRegistrationResult(int status, String info) {
		int lastStatus;
		// Status is swapped under the lock so lastStatus and the new value form one pair; for
		// example, a 200 after a 0 is reported as (200, was 0). Listeners are then called outside
		// the lock.
		synchronized (this) {
			lastStatus = mStatus;
			mStatus = status;
			mRegistering = false;
		}
		Log.d("AbstractSipManager registration result: " + status + " (was " + lastStatus + ") " + info);
		for (SipManagerListener listener : mListeners) {
			listener.onRegistrationResult(this, status, lastStatus, info);
		}
	}

	@Override
	public void register(SipProfile profile) throws SipManagerException {
		mSipProfile = profile;
	}

	@Override
	public void unregister() throws SipManagerException {
		mSipProfile = null;
	}

	@Override
	public SipProfile getSipProfile() {
		return mSipProfile;
	}
}
