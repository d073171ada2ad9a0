/*
 * Receives an address according to the kind AddressHandleDispatcher found in it: SIP, XMPP or
 * neither.
 */
package com.dalromex.fonup.messages;

public interface IAddressHandler {
	void handleAsSipAddress(String address);
	void handleAsXmppAddress(String address);
	void handleUnresolvedAddress(String address);
}
