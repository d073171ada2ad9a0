/*
 * Presence tracking that is itself a SIP manager listener, so it can react to registration and
 * ready events. open and close bind it to a SIP manager. ISipPresenceListener objects hear changes
 * for one uri, changes for all uris, and changes in pending subscription requests.
 */
package com.jalvatra.sip;

/**
 * Presence of other users and subscription requests from them.
 */
public interface ISipPresenceManager extends ISipManager.SipManagerListener {

	void open(ISipManager sipManager);

	void close();

	void addPresenceListener(ISipPresenceListener listener);

	void removePresenceListener(ISipPresenceListener listener);

	int getPendingPresenceSubscriptionRequestCount();

	/**
	 * Never null: an unknown uri gets the unknown status.
	 */
	PresenceInfo getPresenceInfo(SipUri uri);

	public interface ISipPresenceListener {

		/**
		 * status is an int code, and pidf carries the presence document it came from.
		 */
		void onPresenceChanged(SipUri uri, int status, String pidf);

		void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int pending);

		void onAllPresencesChanged();

		void onPresenceHasAlc(SipUri uri, String alias);
	}

	public interface PresenceInfo {

		int getPresenceStatus();

		int getSipPresenceIconResource();

		String getPresenceText();
	}
}
