/*
 * Holds one presence code, fixed at construction, for callers to read back; only UNAVAILABLE is
 * named here.
 */
package com.dalromex.fonup.service.xmpp;

/**
 * Presence: 2 available, 3 away, 4 free to chat, 5 do not disturb; anything else unavailable.
 */
public class XmppPresence {
	public static final int UNAVAILABLE = 0;

	private final int mPresence;

	public XmppPresence(int presence) {
		mPresence = presence;
	}

	public int getPresence() {
		return mPresence;
	}
}
