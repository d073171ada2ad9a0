/*
 * Answers every roster question with nothing. Each presence query returns a new XmppPresence with
 * code UNAVAILABLE, whatever the uri or contact, and address lookups find no contact.
 */
package com.dalromex.fonup.service.xmpp.core;

import com.dalromex.fonup.service.xmpp.IXmppContactsRepository;
import com.dalromex.fonup.service.xmpp.XmppContact;
import com.dalromex.fonup.service.xmpp.XmppPresence;

/**
 * Roster of the XMPP account. XMPP is off (VersionManager.XMPP), so the roster stays empty and
 * every presence is unavailable.
 */
public class XmppContactsRepository implements IXmppContactsRepository {

	@Override
	public XmppPresence getPresence(String uri) {
		return new XmppPresence(XmppPresence.UNAVAILABLE);
	}

	@Override
	public XmppPresence getPresence(XmppContact contact) {
		return new XmppPresence(XmppPresence.UNAVAILABLE);
	}

	@Override
	public XmppContact getContact(String address) {
		// Callers get null for every address, so they must handle a missing contact.
		return null;
	}
}
