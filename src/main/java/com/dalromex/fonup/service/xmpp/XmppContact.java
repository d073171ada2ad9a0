package com.dalromex.fonup.service.xmpp;

/**
 * A roster contact.
 */
public class XmppContact {
}
