package com.dalromex.fonup.service.xmpp;

/**
 * An XMPP connection or registration error.
 */
public class XmppError {
}
