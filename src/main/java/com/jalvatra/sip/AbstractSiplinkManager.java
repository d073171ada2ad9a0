package com.jalvatra.sip;

/**
 * Base of the siplink manager.
 */
public abstract class AbstractSiplinkManager implements ISiplinkManager {

	protected void open(ISipManager sipManager) {
	}

	protected void close() {
	}

	protected void onSiplinkMessage(ISiplinkManager.SiplinkMessage siplinkMessage) {
	}

	protected void getSmsMessages() throws Exception {
		// TODO(fill): ask the server (siplink request over SIP MESSAGE) for the SMS received while offline
	}

	protected void getVoicemailMessages() throws Exception {
		// TODO(fill): ask the server (siplink request over SIP MESSAGE) for the waiting voicemail list
	}
}
