/*
 * Listens to the call manager and writes each call to the calls log once it has ended. It
 * remembers each new non-conference call with the second it was first seen; when a call is
 * reported ended, its type and duration are worked out from the call, and it is logged and
 * forgotten.
 */
package com.dalromex.fonup.callslog;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Logs each call when it has ended, dated when it began: an outgoing call as outgoing (1), an
 * answered incoming call as incoming (0), both with the seconds they were connected; an incoming
 * call nobody answered as missed (2), unless rejecting it logged it already (SipCallsManager): a
 * rejected entry of the same number since the call began.
 * Calls joined into a conference are followed until they end too.
 */
public class CallsLogRecorder implements ISipCallsManager.ISipCallsManagerListener {
	/**
	 * Tracked calls, each with its start time; an entry is removed only after its call has been
	 * logged.
	 */
	private final Map<ISipCall, Date> mCalls = new HashMap<ISipCall, Date>();

	@Override
	public void onCalls(ISipCall[] calls, ISipCall activeCall) {
		for (ISipCall call : calls) {
			// A call already tracked stays tracked when it joins a conference; conference calls
			// are never added as new ones.
			if (!call.isConferenceCall() && !mCalls.containsKey(call)) {
				// Milliseconds are dropped (1 234 567 ms becomes 1 234 000 ms), so a rejection
				// logged in the same second as the start is not before it in loggedSince.
				mCalls.put(call, new Date(System.currentTimeMillis() / 1000 * 1000));
			}
		}
		Iterator<Map.Entry<ISipCall, Date>> it = mCalls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ISipCall, Date> call = it.next();
			if (call.getKey().isEnded()) {
				log(call.getKey(), call.getValue());
				// Removing through the iterator avoids a concurrent modification error while
				// looping over the map.
				it.remove();
			}
		}
	}

	private static void log(ISipCall call, Date start) {
		CallsLog log = VippieApplication.getCallLog();
		SipUri uri = call.getUri();
		if (uri.getDisplayName() == null) {
			// A missing display name is replaced by an empty one.
			uri = SipUri.create(uri.getUser(), uri.getHost(), "", uri.getParams());
		}
		long confirmed = call.getConfirmTime();
		// Measured from the confirmation to now, in whole seconds: confirmed 90 500 ms ago gives
		// 90. A call never confirmed lasts 0.
		int duration = confirmed == 0 ? 0 : (int) ((System.currentTimeMillis() - confirmed) / 1000);
		if (!call.isIncomingCall()) {
			log.add(uri, 1, duration, start);
		} else if (confirmed != 0) {
			log.add(uri, 0, duration, start);
		} else if (!loggedSince(log.fetchByTypeAndNumber(2, uri.getUser()), start)) {
			log.add(uri, 2, 0, start);
		}
	}

	private static boolean loggedSince(CallsLogEntry[] entries, Date start) {
		// A null result is treated as no entries, and undated entries never count.
		for (CallsLogEntry entry : entries != null ? entries : new CallsLogEntry[0]) {
			if (entry.getDate() != null && !entry.getDate().before(start)) {
				return true;
			}
		}
		return false;
	}
}
