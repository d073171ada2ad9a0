/*
 * getPresence always answers XmppPresence.UNAVAILABLE, and the class holds no state.
 */
package com.dalromex.fonup.service.xmpp;

/**
 * The user's XMPP account; presence on the XmppPresence scale. Never connected while XMPP is off.
 */
public class XmppAccount {

	public int getPresence() {
		return XmppPresence.UNAVAILABLE;
	}
}
