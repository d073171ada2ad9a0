/*
 * Read-only view of a call for the UI: id, remote uri, state flags and confirm time.
 * ConferenceCall also implements it, combining several calls.
 */
package com.jalvatra.sip;

/**
 * A call as the UI sees it.
 */
public interface ISipCall {

	SipUri getUri();

	int getId();

	boolean isConfirmed();

	boolean isIncomingCall();

	boolean isEnded();

	boolean isVideoRequested();

	boolean isVideoActive();

	boolean wasVideoActive();

	boolean isLocalHeld();

	boolean isConferenceCall();

	/**
	 * Wall-clock milliseconds at which the call was confirmed.
	 */
	long getConfirmTime();

	/**
	 * Checked exception for call failures, built from either a cause or a message.
	 */
	public static class SipCallException extends Exception {

		public SipCallException(Throwable cause) {
			super(cause);
		}

		public SipCallException(String message) {
			super(message);
		}
	}
}
