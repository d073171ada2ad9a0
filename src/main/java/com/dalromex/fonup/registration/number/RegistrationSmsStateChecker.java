/*
 * Each start() spawns a thread that posts the session id to the sms-state endpoint and passes
 * every newly seen state to the listener on that same thread. The volatile mThread is the only
 * shared state. start() replaces it and stop() clears it. The worker compares it with itself
 * before every attempt and every report, so a replaced or stopped worker goes quiet without being
 * interrupted.
 */
package com.dalromex.fonup.registration.number;

import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Polls the delivery state of the activation SMS of one registration session on a background
 * thread and reports each new state; it stops at SENT or FAILED, after the last attempt, or on
 * stop(). A session whose state could never be read is reported as FAILED.
 */
public class RegistrationSmsStateChecker {

	public enum RegistrationSmsState {
		SENT, PENDING, FAILED
	}

	private static final String WS_SMS_STATE = VersionManager.VIPPIE_WEB_SERVER + "/smsstate.ashx";
	/**
	 * At most 20 requests, with a 3000 ms sleep after each answer that is not SENT or FAILED, so a
	 * session that stays PENDING is given up after about 60 seconds plus request time.
	 */
	private static final int CHECK_ATTEMPTS = 20;
	private static final long CHECK_INTERVAL = 3000L;

	private IRegistrationSmsStateChecker mListener;
	/**
	 * Only the thread of the latest start() may report.
	 */
	private volatile Thread mThread;

	public RegistrationSmsStateChecker(IRegistrationSmsStateChecker listener) {
		mListener = listener;
	}

	public void start(final String sessionId) {
		Thread t = new Thread() {
			public void run() {
				check(this, sessionId);
			}
		};
		mThread = t;
		t.start();
	}

	public void stop() {
		mThread = null;
	}

	private void check(Thread thread, String sessionId) {
		RegistrationSmsState last = null;
		for (int i = 0; i < CHECK_ATTEMPTS && mThread == thread; i++) {
			RegistrationSmsState state = requestState(sessionId);
			// Only changes are reported: PENDING, PENDING, SENT gives two callbacks. An unreadable
			// answer (null) is skipped and leaves last as it was.
			if (state != null && state != last && mThread == thread) {
				last = state;
				mListener.onSmsState(sessionId, state);
			}
			if (state == RegistrationSmsState.SENT || state == RegistrationSmsState.FAILED) {
				return;
			}
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
		// If any state was ever reported, running out of attempts reports nothing more, so the
		// listener's last state can stay PENDING.
		if (last == null && mThread == thread) {
			mListener.onSmsState(sessionId, RegistrationSmsState.FAILED);
		}
	}

	/**
	 * The body is the state's name; anything else, or no answer, gives null.
	 */
	private RegistrationSmsState requestState(String sessionId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("s", sessionId));
		try {
			String response = new FastPostHttp().request(nameValuePairs, WS_SMS_STATE);
			Log.d("RegistrationSmsStateChecker: session " + sessionId + " state " + response);
			// valueOf matches constant names exactly after trimming, so " SENT" with a trailing
			// newline gives SENT, while "sent" throws and ends as null.
			return RegistrationSmsState.valueOf(response.trim());
		} catch (Exception e) {
			Log.e("RegistrationSmsStateChecker: sms state request failed ", e);
			return null;
		}
	}
}
