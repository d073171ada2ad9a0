/*
 * Creates an outgoing AndroidMessage and stores it in a single call.
 */
package com.dalromex.fonup.messages;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.messages.Message;

public class MessageRepositoryHelper {

	/**
	 * Stores a new outgoing message. Returns null when nothing was stored, so nothing is to be
	 * sent.
	 */
	public static Message addOutgoingMessageToRepository(String address, String body, String login, int type, boolean silent, String confirmationId) {
		AndroidMessage message = AndroidMessage.createNewOutgoing(type, address, login, body, confirmationId);
		// add returns false when the insert failed. With silent set to true, the message is stored
		// without notifying listeners.
		return VippieApplication.getMessagesRepository().add(message, silent) ? message : null;
	}
}
