/*
 * Connect, connection-error and disconnect callbacks per account; the empty bodies make ignoring
 * an event the default.
 */
package com.dalromex.fonup.service.xmpp;

/**
 * XMPP connection listener with empty callbacks; override the ones needed.
 */
public class XmppListenerStub {
	public void onConnected(XmppAccount account) {
	}

	public void onConnectionError(XmppAccount account, XmppError error) {
	}

	public void onDisconnected(XmppAccount account) {
	}
}
