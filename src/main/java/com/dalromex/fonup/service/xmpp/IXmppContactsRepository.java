/*
 * Read access to XMPP contacts and their presence, looked up by URI string, by contact object or
 * by address. Its listener hears single and bulk changes to contacts, presences and vCards; the
 * vCard callback alone takes the concrete XmppContactsRepository.
 */
package com.dalromex.fonup.service.xmpp;

import com.dalromex.fonup.service.xmpp.core.XmppContactsRepository;

public interface IXmppContactsRepository {
	XmppPresence getPresence(String uri);
	XmppPresence getPresence(XmppContact contact);
	XmppContact getContact(String address);

	public interface IXmppContactsRepositoryListener {
		void onContactChanged(IXmppContactsRepository repository, XmppContact contact);
		void onContactsChanged(IXmppContactsRepository repository);
		void onPresenceChanged(IXmppContactsRepository repository, XmppContact contact, XmppPresence presence);
		void onPresencesChanged(IXmppContactsRepository repository);
		void onVCardChanged(XmppContactsRepository repository, XmppContact contact, XmppVCard data);
	}
}
