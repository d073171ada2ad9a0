/*
 * Contract for storing messages and recording send and delivery confirmations, which are keyed by
 * the confirmation ids and tags that Message builds.
 */
package com.jalvatra.messages;

public interface IMessagesRepository {
	/**
	 * Stores the message; listeners are told unless silent. Returns false when nothing was stored.
	 */
	boolean add(Message message, boolean silent);
	void confirmMessageDelivered(String confTag);
	void confirmMesssageSent(String to, String confirmationId, boolean sent);
	boolean isWaitingForConfirmation(Message message);
}
