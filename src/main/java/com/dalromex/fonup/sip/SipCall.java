/*
 * Represents one call of the native SIP stack. make asks ISipService to dial and stores the call
 * id it returns, and every later action (accept, end, hold, DTMF, video, transfer, conference) is
 * sent to the service under that id. Stack events come back through setPJSipState and
 * setPJSipLastStatus, which update the state kept by AbstractSipCall and the last status shown by
 * toString. Service failures are rethrown as ISipCall.SipCallException, except when reading call
 * info.
 */
package com.dalromex.fonup.sip;

import android.os.RemoteException;

import com.dalromex.fonup.service.ISipService;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * A call of the native stack, driven through ISipService and updated from the stack's events.
 */
public class SipCall extends AbstractSipCall {

	/**
	 * Indexed by the stack's state code, so getPjsipStateDescription(5) gives "CONFIRMED".
	 */
	private static final String[] PJSIP_STATES = { "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED" };
	private static final int DTMF_MODE = 0;

	/**
	 * Last status code reported by the stack; only read by toString.
	 */
	private int mLastStatus;

	public SipCall(SipUri uri, int direction, boolean videoRequested) {
		super(uri, direction, videoRequested);
	}

	public static String getPjsipStateDescription(int state) {
		// A code outside the table, such as 9 or -1, is shown as its number instead of failing.
		return state >= 0 && state < PJSIP_STATES.length ? PJSIP_STATES[state] : String.valueOf(state);
	}

	public void setPJSipState(int state) {
		setState(state);
	}

	public void setPJSipLastStatus(int status) {
		mLastStatus = status;
	}

	public void notifyRemoteVideoOffer() {
		Log.d("SipCall remote video offer: " + this);
	}

	/**
	 * Dials the uri and keeps the call id the stack gives.
	 */
	public int make() throws RemoteException {
		// The id must be stored before any other action, since they all address the stack through
		// getId.
		int id = getService().makeCall(getUri().getUriStringWithScheme(), isVideoRequested());
		setId(id);
		return id;
	}

	protected ISipService getService() {
		return SipManager.getService();
	}

	@Override
	public void accept(boolean video) throws ISipCall.SipCallException {
		try {
			getService().acceptCall(getId(), video);
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	/**
	 * A call without a stack id ends at once.
	 */
	@Override
	public void end() throws ISipCall.SipCallException {
		// A negative id is taken as no stack call, so the call is marked ended without asking the
		// service.
		if (getId() < 0) {
			setEnded();
			return;
		}
		try {
			getService().releaseCall(getId());
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public void setHold(boolean hold) throws ISipCall.SipCallException {
		try {
			getService().setCallHold(getId(), hold);
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public void sendDTMF(String digits) throws ISipCall.SipCallException {
		try {
			getService().dialDTMF(getId(), digits, DTMF_MODE);
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public void toggleVideoStream() throws ISipCall.SipCallException {
		try {
			// Asks for the opposite of the current video state, so each call flips it.
			getService().setCallVideo(getId(), !isVideoActive());
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public void transfer(SipUri uri) throws ISipCall.SipCallException {
		try {
			getService().transferCall(getId(), uri.getUriStringWithScheme());
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public void addToConference() throws ISipCall.SipCallException {
		try {
			getService().addToConference(getId());
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public void removeFromConference() throws ISipCall.SipCallException {
		try {
			getService().removeFromConference(getId());
		} catch (Exception e) {
			throw new ISipCall.SipCallException(e);
		}
	}

	@Override
	public String getCallInfoFromPJSIP() {
		try {
			return getService().getCallInfo(getId());
		} catch (Exception e) {
			// A failure is logged and gives "" rather than an exception.
			Log.w("SipCall error reading call info: " + e);
			return "";
		}
	}

	@Override
	public String toString() {
		return String.format("SipCall uri:%s id:%d state:%d status:%d", getUri(), getId(), getState(), mLastStatus);
	}
}
