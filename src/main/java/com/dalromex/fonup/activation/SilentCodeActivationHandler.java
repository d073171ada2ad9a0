/*
 * Silent activation strategy, which is needed only while the settings show no registered account.
 */
package com.dalromex.fonup.activation;

import com.dalromex.fonup.VippieApplication;

/**
 * Automatic activation without user input (VersionManager.ACTIVATION_IAC); the boolean selects the
 * variant that also sends the user name (ACTIVATION_IAC_WITH_USERNAME).
 */
public class SilentCodeActivationHandler implements IActivationHandler {

	public SilentCodeActivationHandler() {
	}

	public SilentCodeActivationHandler(boolean withUsername) {
	}

	/**
	 * True while the account on this device is not activated (not registered) yet.
	 */
	public boolean isActivationNeeded() {
		return !VippieApplication.getSettings().isRegistered();
	}
}
