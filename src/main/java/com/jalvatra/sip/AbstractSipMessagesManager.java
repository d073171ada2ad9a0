/*
 * Base messages manager. It remembers the SIP manager between open and close and gives subclasses
 * empty hooks for received and sent messages.
 */
package com.jalvatra.sip;

/**
 * Base of the messages manager.
 */
public abstract class AbstractSipMessagesManager implements ISipMessagesManager {

	private ISipManager mSipManager;

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	protected void close() {
		mSipManager = null;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}

	protected void onNewMessage(ISipMessagesManager.Message message) {
	}

	protected void onSendMessage(ISipMessagesManager.Message message, String messageTagId) {
	}

	@Override
	public boolean sendMessage(ISipMessagesManager.Message message, String messageTagId) {
		// Always returns true, since only the hook runs; a subclass must do the sending in
		// onSendMessage.
		onSendMessage(message, messageTagId);
		return true;
	}
}
