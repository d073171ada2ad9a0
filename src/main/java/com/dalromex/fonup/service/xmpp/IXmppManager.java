/*
 * Entry point to the XMPP side: contacts repository, account, registration state and stored last
 * error, an error dialog for an activity, and listener removal.
 */
package com.dalromex.fonup.service.xmpp;

import android.app.Activity;

public interface IXmppManager {
	IXmppContactsRepository getContactsRepository();
	XmppAccount getAccount();
	boolean isRegistered();
	XmppError getLastRegistrationError();
	void setLastRegistrationError(XmppError error);
	void showXmppRegistrationErrorDialog(Activity activity, XmppAccount account, XmppError error);
	void removeListener(XmppListenerStub listener);
}
