/*
 * Contract for storing, querying and removing call history by type and number, with listeners told
 * of changes.
 */
package com.jalvatra.callslog;

import com.jalvatra.sip.SipUri;

import java.util.Date;

/**
 * Calls log. Types: 0 incoming, 1 outgoing, 2 missed or rejected incoming, 3 other outgoing.
 */
public interface CallsLog {
	void registerListener(OnCallLogChangeListener listener);
	void unregisterListener(OnCallLogChangeListener listener);
	void add(SipUri sipuri, int type, int duration, Date date);
	CallsLogEntry[] fetch(String number);
	CallsLogEntry[] fetch(int type);
	CallsLogEntry[] fetch(int type, String number);
	CallsLogEntry[] fetchByTypeAndNumber(int type, String number);
	CallsLogEntry[] fetchIncomingByNumber(String number);
	CallsLogEntry[] fetchOutgoingByNumber(String number);
	CallsLogEntry[] getNumbers();
	CallsLogEntry[] fetch();
	void remove(CallsLogEntry entry);
	void removeGroup(CallsLogEntry entry);
	void remove(String number);
	void remove(int type);
	void remove(int type, String number);
	void remove();

	/**
	 * The callback carries no data, so a listener rereads whatever it needs after a change.
	 */
	public interface OnCallLogChangeListener {
		void onCallLogChanged();
	}
}
