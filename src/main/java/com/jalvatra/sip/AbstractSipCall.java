/*
 * Tracks one call's signalling state, audio and video media states, and end flag as the calls
 * manager feeds stack events in. While the call is listed it keeps its manager in mCallsManager,
 * so setEnded can ask for its removal. Subclasses carry the stack operations such as accept, end
 * and hold.
 */
package com.jalvatra.sip;

/**
 * Call state in pjsip numbering: state 0 NULL .. 5 CONFIRMED, 6 DISCONNECTED; media state 1
 * ACTIVE, 2 LOCAL_HOLD, 3 REMOTE_HOLD. Direction 0 is incoming, 1 outgoing.
 */
public abstract class AbstractSipCall implements ISipCall {

	private static final int STATE_CALLING = 1;
	private static final int STATE_EARLY = 3;
	private static final int STATE_CONFIRMED = 5;
	private static final int STATE_DISCONNECTED = 6;
	private static final int MEDIA_ACTIVE = 1;
	private static final int MEDIA_LOCAL_HOLD = 2;
	private static final int MEDIA_REMOTE_HOLD = 3;

	private final SipUri mUri;
	private final int mDirection;
	private final boolean mVideoRequested;
	/**
	 * Stays -1 until the manager stores the id the stack gave the call.
	 */
	private int mId = -1;
	private int mState = 0;
	private long mConfirmTime;
	private int mAudioMediaState;
	private int mVideoMediaState;
	private boolean mWasVideoActive;
	private boolean mEnded;
	/**
	 * Package-private so the manager can set it when adding the call and clear it on removal.
	 */
	AbstractSipCallsManager mCallsManager;

	public AbstractSipCall(SipUri uri, int direction, boolean videoRequested) {
		mUri = uri;
		mDirection = direction;
		mVideoRequested = videoRequested;
	}

	public abstract void accept(boolean video) throws ISipCall.SipCallException;

	public abstract void end() throws ISipCall.SipCallException;

	public abstract void setHold(boolean hold) throws ISipCall.SipCallException;

	public abstract void sendDTMF(String digits) throws ISipCall.SipCallException;

	public abstract void toggleVideoStream() throws ISipCall.SipCallException;

	public abstract void transfer(SipUri uri) throws ISipCall.SipCallException;

	public abstract void addToConference() throws ISipCall.SipCallException;

	public abstract void removeFromConference() throws ISipCall.SipCallException;

	public abstract String getCallInfoFromPJSIP();

	/**
	 * A call that may take the place of an existing not yet confirmed call with the same peer.
	 */
	protected boolean canReplaceExistingCall() {
		return false;
	}

	@Override
	public SipUri getUri() {
		return mUri;
	}

	@Override
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getState() {
		return mState;
	}

	public int getType() {
		return mDirection;
	}

	/**
	 * The first CONFIRMED sets the confirm time; DISCONNECTED ends the call.
	 */
	protected void setState(int state) {
		mState = state;
		// The zero check keeps the first confirm time if the call reaches CONFIRMED again.
		if (state == STATE_CONFIRMED && mConfirmTime == 0) {
			mConfirmTime = System.currentTimeMillis();
		}
		if (state == STATE_DISCONNECTED) {
			mEnded = true;
		}
	}

	/**
	 * Ends a call the stack does not know, e.g. one without an id; the manager then drops it.
	 */
	protected void setEnded() {
		mEnded = true;
		// The field is read into a local once, so the null check and the call use the same value
		// even if the manager clears the field meanwhile.
		AbstractSipCallsManager manager = mCallsManager;
		if (manager != null) {
			manager.scheduleCallRemoval(this);
		}
	}

	public void setAudioMediaState(int state) {
		mAudioMediaState = state;
	}

	public void setVideoMediaState(int state) {
		mVideoMediaState = state;
		// wasVideoActive stays true after video stops: states 1 then 0 give isVideoActive false
		// but wasVideoActive true.
		if (state == MEDIA_ACTIVE) {
			mWasVideoActive = true;
		}
	}

	@Override
	public boolean isConfirmed() {
		// An ended call is never confirmed, even if its last state was CONFIRMED.
		return mState == STATE_CONFIRMED && !mEnded;
	}

	/**
	 * An answered parked call is dialled out to the parking number (CALLING, EARLY), so it no
	 * longer waits for an answer.
	 */
	@Override
	public boolean isIncomingCall() {
		// Example: direction 0 in state 2 or 5 counts as incoming; in state 1 or 3 it does not.
		return mDirection == 0 && mState != STATE_CALLING && mState != STATE_EARLY;
	}

	@Override
	public boolean isEnded() {
		return mEnded;
	}

	@Override
	public boolean isVideoRequested() {
		return mVideoRequested;
	}

	@Override
	public boolean isVideoActive() {
		return mVideoMediaState == MEDIA_ACTIVE;
	}

	@Override
	public boolean wasVideoActive() {
		return mWasVideoActive;
	}

	@Override
	public boolean isLocalHeld() {
		return mAudioMediaState == MEDIA_LOCAL_HOLD;
	}

	/**
	 * Put on hold by the far end, while the call goes on.
	 */
	public boolean isRemoteHeld() {
		// Because an ended call is not remote held, the manager sees the value drop to false when
		// a held call ends, and it stops the hold music.
		return mAudioMediaState == MEDIA_REMOTE_HOLD && !mEnded;
	}

	@Override
	public boolean isConferenceCall() {
		// Plain calls return false, so the manager treats each of them as a single member.
		return false;
	}

	@Override
	public long getConfirmTime() {
		return mConfirmTime;
	}
}
