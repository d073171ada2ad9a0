/*
 * Base siplink manager. It holds the SIP manager between open and close and sends siplink requests
 * through that manager's messages manager. getSmsMessages and getVoicemailMessages each send one
 * request.
 */
package com.jalvatra.sip;

/**
 * Base of the siplink manager. Siplink messages are SIP MESSAGEs of content type
 * "application/siplink" between the app and the user "siplink" of its SIP server; a request's
 * body names what is wanted ("sms" or "voicemail"), and the server answers with the waiting SMS
 * and voice mail notices as ordinary messages.
 */
public abstract class AbstractSiplinkManager implements ISiplinkManager {

	static final String CONTENT_TYPE = "application/siplink";

	private ISipManager mSipManager;

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	protected void close() {
		mSipManager = null;
	}

	protected void onSiplinkMessage(ISiplinkManager.SiplinkMessage siplinkMessage) {
	}

	protected void getSmsMessages() throws Exception {
		request("sms");
	}

	protected void getVoicemailMessages() throws Exception {
		request("voicemail");
	}

	private void request(String what) throws Exception {
		// Addressed to the user "siplink" with the other uri parts empty and a null id, which
		// marks a new outgoing message. The body is the kind of data requested.
		ISipMessagesManager.Message request = new ISipMessagesManager.Message(CONTENT_TYPE, SipUri.create("siplink", "", "", ""), null, what);
		// A false return from sendMessage becomes an exception naming the request. open must have
		// run first, because mSipManager is used without a check.
		if (!mSipManager.getMassagesManager().sendMessage(request, "-1")) {
			throw new Exception("siplink request not sent: " + what);
		}
	}
}
