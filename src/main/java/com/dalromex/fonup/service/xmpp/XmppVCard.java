package com.dalromex.fonup.service.xmpp;

/**
 * A roster contact's vCard.
 */
public class XmppVCard {
}
