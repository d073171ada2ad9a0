/*
 * Checked and message-only; the service's binder rethrows it as RemoteException.
 */
package com.dalromex.fonup.service.pjsip;

/**
 * A failed call into the native SIP stack.
 */
public class PJSIPException extends Exception {

	public PJSIPException(String message) {
		super(message);
	}
}
