/*
 * Top-level SIP API. open starts the stack, register and unregister manage the account, and
 * listeners hear the open, ready, close and registration events. The same object hands out the
 * sub-managers for calls, codecs, audio, messages, siplink, voicemail and presence, plus the app
 * feature managers, so these managers reach each other through it.
 */
package com.jalvatra.sip;

import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.dalromex.fonup.features.avatar.AvatarManager;
import com.dalromex.fonup.sip.SingleLoginManager;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipServersManager;

/**
 * Entry point of the SIP layer: opens the stack, registers the account and gives access to the
 * sub-managers.
 */
public interface ISipManager {

	void open(boolean triggeredFromPushNotification);

	void close();

	void register(SipProfile profile) throws SipManagerException;

	void unregister() throws SipManagerException;

	/**
	 * In AbstractSipManager this is true only when the last reported registration status was 200.
	 */
	boolean isRegistered();

	boolean isRegistering();

	void registerListener(SipManagerListener listener);

	void unregisterListener(SipManagerListener listener);

	SipProfile getSipProfile();

	boolean isStartedFromPushNotification();

	ISipCallsManager getCallManager();

	ISipCodecsManager getCodecsManager();

	ISipAudioManager getAudioManager();

	ISipMessagesManager getMassagesManager();

	ISiplinkManager getSiplinkManager();

	ISipMwiManager getMwiManager();

	ISipPresenceManager getPresenceManager();

	SipServersManager getSipServersManager();

	SipContactsSynchronizationManager getSipContactsSynchronizationManager();

	AvatarManager getAvatarsManager();

	AttachmentManager getAttachmentManager();

	SingleLoginManager getSingleLoginManager();

	public interface SipManagerListener {

		/**
		 * Sent when a registration attempt begins, before its result arrives.
		 */
		void onRegistrationStarted(ISipManager sipManager);

		/**
		 * status is the SIP status of the registration (200 = registered, 0 = closed, -1 = error),
		 * lastStatus the one reported before it.
		 */
		void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo);

		/**
		 * Fired once the stack can take settings; AbstractSipCodecsManager applies its codecs
		 * here.
		 */
		void onReady(ISipManager sipManager);

		void onOpen(ISipManager sipManager);

		void onClose(ISipManager sipManager);
	}

	/**
	 * Checked exception thrown by register and unregister, built from either a cause or a message.
	 */
	public static class SipManagerException extends Exception {

		public SipManagerException(Throwable cause) {
			super(cause);
		}

		public SipManagerException(String message) {
			super(message);
		}
	}
}
