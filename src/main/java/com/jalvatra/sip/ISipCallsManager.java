/*
 * Call control used by the UI. Each operation takes an ISipCall handed out by this manager and may
 * throw SipCallsManagerException. Listeners receive onCalls with the full call array and the
 * active call. endConference takes the ConferenceCall that stands for several joined calls.
 */
package com.jalvatra.sip;

/**
 * Places and controls calls; listeners get the whole call list after every change.
 */
public interface ISipCallsManager {

	void registerListener(ISipCallsManagerListener listener);

	void unregisterListener(ISipCallsManagerListener listener);

	void requestCalls(ISipCallsManagerListener listener) throws SipCallsManagerException;

	/**
	 * The returned call is the handle that acceptCall, endCall, setCallHold and the other methods
	 * expect.
	 */
	ISipCall makeCall(SipUri uri, boolean video) throws SipCallsManagerException;

	/**
	 * Shows a pushed incoming call; accepting it dials the parking number with the Replaces
	 * header.
	 */
	ISipCall makeParkingCall(SipUri uri, String replacesHeader) throws SipCallsManagerException;

	void acceptCall(ISipCall call, boolean video) throws SipCallsManagerException;

	/**
	 * Rejects a ringing incoming call, ends any other.
	 */
	void endCall(ISipCall call) throws SipCallsManagerException;

	void setCallHold(ISipCall call, boolean hold) throws SipCallsManagerException;

	void toggleVideoStream(ISipCall call) throws SipCallsManagerException;

	void transferCall(ISipCall call, SipUri uri) throws SipCallsManagerException;

	void setActiveCall(ISipCall call) throws SipCallsManagerException;

	void sendDTMF(ISipCall call, String digits) throws SipCallsManagerException;

	void makeConference() throws SipCallsManagerException;

	void endConference(ConferenceCall call) throws SipCallsManagerException;

	String getCallInfo(ISipCall call) throws SipCallsManagerException;

	public interface ISipCallsManagerListener {

		/**
		 * calls is the complete list, not just the change; activeCall is given separately.
		 */
		void onCalls(ISipCall[] calls, ISipCall activeCall);
	}

	/**
	 * Checked exception shared by every operation here, built from either a cause or a message.
	 */
	public static class SipCallsManagerException extends Exception {

		public SipCallsManagerException(Throwable cause) {
			super(cause);
		}

		public SipCallsManagerException(String message) {
			super(message);
		}
	}
}
