/*
 * Routes an address string to one of three IAddressHandler methods by the scheme it contains. It
 * also adds a scheme prefix where one is missing.
 */
package com.dalromex.fonup.messages;

/**
 * Passes an address to the handler for its scheme. The scheme may follow a display name, as in
 * "\"Ann\" <sip:ann@host>".
 */
public class AddressHandleDispatcher {

	public void dispatch(String address, IAddressHandler handler) {
		// sip: is checked first, so an address containing both schemes goes to the SIP handler;
		// null goes to handleUnresolvedAddress.
		if (address != null && address.contains("sip:")) {
			handler.handleAsSipAddress(address);
		} else if (address != null && address.contains("xmpp:")) {
			handler.handleAsXmppAddress(address);
		} else {
			handler.handleUnresolvedAddress(address);
		}
	}

	/**
	 * ("sip", "123") gives "sip:123"; an address that has the scheme already is returned as is.
	 */
	public static String appendPrefixIfNeeded(String scheme, String address) {
		String prefix = scheme + ":";
		// Uses contains rather than startsWith, so "Ann <sip:1>" is left as it is.
		return address.contains(prefix) ? address : prefix + address;
	}
}
