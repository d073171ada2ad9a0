/*
 * Presents several calls to the UI as one conference call. Its uri and id come from the first
 * call, so the array must hold at least one call. State is combined across all calls: the
 * conference is confirmed if any call is, and ended or held only if every call is. Video and
 * incoming always report false.
 */
package com.jalvatra.sip;

import java.util.Arrays;

/**
 * Calls joined into one conference; shown to the UI as a single active call.
 */
public class ConferenceCall implements ISipCall {

	private final AbstractSipCall[] mCalls;

	public ConferenceCall(AbstractSipCall[] calls) {
		// The array is stored as passed, and getCalls returns that same array.
		mCalls = calls;
	}

	public AbstractSipCall[] getCalls() {
		return mCalls;
	}

	@Override
	public SipUri getUri() {
		return mCalls[0].getUri();
	}

	@Override
	public int getId() {
		return mCalls[0].getId();
	}

	@Override
	public boolean isConfirmed() {
		for (AbstractSipCall call : mCalls) {
			if (call.isConfirmed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isIncomingCall() {
		return false;
	}

	@Override
	public boolean isEnded() {
		for (AbstractSipCall call : mCalls) {
			if (!call.isEnded()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isVideoRequested() {
		return false;
	}

	@Override
	public boolean isVideoActive() {
		return false;
	}

	@Override
	public boolean wasVideoActive() {
		return false;
	}

	@Override
	public boolean isLocalHeld() {
		for (AbstractSipCall call : mCalls) {
			if (!call.isLocalHeld()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isConferenceCall() {
		return true;
	}

	@Override
	public long getConfirmTime() {
		long time = 0;
		for (AbstractSipCall call : mCalls) {
			// The earliest non-zero confirm time wins, since 0 means unconfirmed; times 0, 5000
			// and 3000 give 3000, and all zeros give 0.
			if (call.getConfirmTime() != 0 && (time == 0 || call.getConfirmTime() < time)) {
				time = call.getConfirmTime();
			}
		}
		return time;
	}

	@Override
	public String toString() {
		return "ConferenceCall " + Arrays.toString(mCalls);
	}
}
