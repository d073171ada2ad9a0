/*
 * Keeps the list of calls and the active call for a SIP stack whose operations subclasses supply
 * in the on* methods. Stack events arrive through the schedule* methods, which post to the main
 * looper so changes from events happen there in order. Because conference entries stand for
 * several member calls, most operations first expand an entry with members(). open must run before
 * any audio cue can play, since the audio manager comes from the ISipManager it stores.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Looper;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the calls and the active call. Commands run on the caller's thread; stack events are
 * queued to the main looper in arrival order, and every change ends with onCalls to all
 * listeners. A conference replaces its member calls in the list.
 */
public abstract class AbstractSipCallsManager implements ISipCallsManager {

	private static final int STATE_INCOMING = 2;
	private static final int STATE_CONNECTING = 4;
	private static final int GSM_CALL_STATE_OFFHOOK = 2;

	protected interface ISipCallStateChangeHandler {
		void handleStateChange(ISipCall c);
	}

	/**
	 * Handler on the main looper, so posted event work runs on the main thread whatever thread
	 * posts it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write so notifyCalls can iterate while listeners register or unregister, even from
	 * inside onCalls.
	 */
	private final CopyOnWriteArrayList<ISipCallsManagerListener> mListeners = new CopyOnWriteArrayList<ISipCallsManagerListener>();
	/**
	 * Guarded by its own monitor; mActiveCall is changed under the same lock.
	 */
	private final List<ISipCall> mCalls = new ArrayList<ISipCall>();
	private ISipCall mActiveCall;
	private ISipManager mSipManager;

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	/**
	 * The stack goes away with the manager, so its calls are dropped.
	 */
	protected void close() {
		synchronized (mCalls) {
			mCalls.clear();
			mActiveCall = null;
		}
		// Listeners then receive an empty list and a null active call.
		notifyCalls();
	}

	protected abstract AbstractSipCall createCall(SipUri uri, int direction, boolean videoRequested);

	protected abstract AbstractSipCall createParkingCall(SipUri uri, int direction, String replacesHeader);

	protected abstract int onMakeCall(ISipCall c) throws ISipCall.SipCallException;

	protected abstract void onAcceptCall(ISipCall c, boolean shouldOfferVideo) throws ISipCall.SipCallException;

	protected abstract void onEndCall(ISipCall c) throws ISipCall.SipCallException;

	protected abstract void onSetCallHold(ISipCall c, boolean hold) throws ISipCall.SipCallException;

	protected abstract void onSendDTMF(ISipCall c, String digits) throws ISipCall.SipCallException;

	protected abstract void onToggleCallVideoStream(ISipCall c) throws ISipCall.SipCallException;

	protected abstract void onTransferCall(ISipCall c, SipUri sipUri) throws ISipCall.SipCallException;

	protected abstract void onTransferCall(ISipCall c, ISipCall withCall) throws ISipCall.SipCallException;

	protected abstract void onRejectCall(ISipCall c);

	protected abstract int getInvalidCallId();

	protected abstract void onStateChanged(ISipCall c, int oldState, int newState);

	public abstract int getMaxCallsCount();

	/**
	 * 0 idle, 1 ringing, 2 off-hook.
	 */
	public abstract int getGsmCallState();

	protected void onOutgoingCall(ISipCall c) {
		ISipAudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			audioManager.startDialing(c);
		}
	}

	/**
	 * Rings, or only knocks when another call is already talking.
	 */
	protected void onIncomingCall(ISipCall c) {
		ISipAudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			if (hasOtherConfirmedCall(c)) {
				audioManager.startKnocking(c);
			} else {
				audioManager.startRinging(c);
			}
		}
	}

	protected void onCallEnded(AbstractSipCall c) {
		stopAudioCues(c);
	}

	@Override
	public void registerListener(ISipCallsManagerListener listener) {
		// addIfAbsent ignores a second registration of the same listener, so it is notified once
		// per change.
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void unregisterListener(ISipCallsManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void requestCalls(ISipCallsManagerListener listener) throws SipCallsManagerException {
		ISipCall[] calls;
		ISipCall active;
		synchronized (mCalls) {
			calls = mCalls.toArray(new ISipCall[mCalls.size()]);
			active = mActiveCall;
		}
		// Only the asking listener is called, with a snapshot and outside the lock, so it may call
		// back into the manager.
		listener.onCalls(calls, active);
	}

	@Override
	public ISipCall makeCall(SipUri uri, boolean video) throws SipCallsManagerException {
		// The limit is checked before the stack is asked, so over the limit no call is created.
		checkCallsLimit();
		AbstractSipCall call = createCall(uri, 1, video);
		// Other talking calls are held before dialling, so only the new call carries audio.
		holdOtherCalls(call);
		try {
			call.setId(onMakeCall(call));
		} catch (ISipCall.SipCallException e) {
			// On failure the audio cues for the unlisted call are stopped and the error is
			// wrapped; the list stays unchanged.
			onCallEnded(call);
			throw new SipCallsManagerException(e);
		}
		synchronized (mCalls) {
			addCall(call);
			mActiveCall = call;
		}
		onOutgoingCall(call);
		notifyCalls();
		return call;
	}

	@Override
	public ISipCall makeParkingCall(SipUri uri, String replacesHeader) throws SipCallsManagerException {
		// Direction 0 lists the parked call as incoming, so it goes through the same limit and
		// replacement rules as a ringing call.
		AbstractSipCall call = createParkingCall(uri, 0, replacesHeader);
		scheduleIncomingCall(call);
		return call;
	}

	/**
	 * Over the calls limit the call is rejected and the exception thrown. A call that can replace
	 * an existing one takes the place of a ringing call with the same peer.
	 */
	protected void scheduleIncomingCall(AbstractSipCall call) throws SipCallsManagerException {
		synchronized (mCalls) {
			if (call.canReplaceExistingCall()) {
				for (ISipCall existing : mCalls) {
					// Conferences and answered calls are never replaced, and the peer is matched
					// by the URI user part only.
					if (!existing.isConferenceCall() && !existing.isConfirmed()
							&& existing.getUri().getUser().equals(call.getUri().getUser())) {
						Log.d("AbstractSipCallsManager " + call + " replaces " + existing);
						// The break right after remove matters, because going on with the for-each
						// over a changed ArrayList would throw ConcurrentModificationException.
						mCalls.remove(existing);
						((AbstractSipCall) existing).mCallsManager = null;
						break;
					}
				}
			}
			// Replacement runs first, so a replacing call frees its own slot: with a limit of 2
			// and two calls, replacing one leaves 1 and the new call fits.
			if (mCalls.size() >= getMaxCallsCount()) {
				onRejectCall(call);
				throw new SipCallsManagerException("Calls limit reached: " + mCalls.size());
			}
			addCall(call);
			mActiveCall = call;
		}
		onIncomingCall(call);
		notifyCalls();
	}

	@Override
	public void acceptCall(ISipCall call, boolean video) throws SipCallsManagerException {
		// Other talking calls are held before answering; if the stack then fails, they stay held
		// and the active call does not change.
		holdOtherCalls(call);
		try {
			onAcceptCall(call, video);
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
		synchronized (mCalls) {
			mActiveCall = call;
		}
		notifyCalls();
	}

	/**
	 * A call the stack does not know is ended locally, a ringing incoming call is rejected.
	 */
	@Override
	public void endCall(ISipCall call) throws SipCallsManagerException {
		// endCall itself changes no list; removal follows once state events mark the call ended.
		try {
			if (call.isConferenceCall()) {
				// A failure on one member stops the loop, and later members are not ended.
				for (AbstractSipCall member : members(call)) {
					onEndCall(member);
				}
			} else if (call.getId() == getInvalidCallId()) {
				onEndCall(call);
			} else if (((AbstractSipCall) call).getState() == STATE_INCOMING) {
				onRejectCall(call);
			} else {
				onEndCall(call);
			}
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
	}

	@Override
	public void setCallHold(ISipCall call, boolean hold) throws SipCallsManagerException {
		try {
			// For a conference every member is held or resumed; a plain call is its own single
			// member.
			for (AbstractSipCall member : members(call)) {
				onSetCallHold(member, hold);
			}
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
	}

	@Override
	public void toggleVideoStream(ISipCall call) throws SipCallsManagerException {
		try {
			onToggleCallVideoStream(call);
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
	}

	@Override
	public void transferCall(ISipCall call, SipUri uri) throws SipCallsManagerException {
		try {
			onTransferCall(call, uri);
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
	}

	@Override
	public void sendDTMF(ISipCall call, String digits) throws SipCallsManagerException {
		try {
			for (AbstractSipCall member : members(call)) {
				onSendDTMF(member, digits);
			}
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
	}

	/**
	 * The other talking calls are held, the chosen one resumed.
	 */
	@Override
	public void setActiveCall(ISipCall call) throws SipCallsManagerException {
		holdOtherCalls(call);
		// holdOtherCalls runs first, so the chosen call is resumed only after the others are held.
		if (call.isLocalHeld()) {
			setCallHold(call, false);
		}
		synchronized (mCalls) {
			mActiveCall = call;
		}
		notifyCalls();
	}

	/**
	 * Joins every confirmed call, and an existing conference, into one conference.
	 */
	@Override
	public void makeConference() throws SipCallsManagerException {
		List<ISipCall> entries = new ArrayList<ISipCall>();
		List<AbstractSipCall> members = new ArrayList<AbstractSipCall>();
		synchronized (mCalls) {
			for (ISipCall call : mCalls) {
				// An entry joins when isConfirmed is true; a conference entry contributes all of
				// its members.
				if (call.isConfirmed()) {
					entries.add(call);
					members.addAll(members(call));
				}
			}
		}
		// Counted in member calls: two confirmed calls give 2 and pass, while one confirmed call
		// and one ringing call give 1 and fail.
		if (members.size() < 2) {
			throw new SipCallsManagerException("Conference needs two confirmed calls");
		}
		try {
			for (AbstractSipCall member : members) {
				// Held members are resumed first, so no member joins while on local hold.
				if (member.isLocalHeld()) {
					onSetCallHold(member, false);
				}
				member.addToConference();
			}
		} catch (ISipCall.SipCallException e) {
			// A failure part way leaves the earlier members already added and the list unchanged.
			throw new SipCallsManagerException(e);
		}
		ConferenceCall conference = new ConferenceCall(members.toArray(new AbstractSipCall[members.size()]));
		synchronized (mCalls) {
			// The joined entries are swapped for one ConferenceCall that becomes active;
			// unconfirmed calls stay listed beside it.
			mCalls.removeAll(entries);
			mCalls.add(conference);
			mActiveCall = conference;
		}
		notifyCalls();
	}

	/**
	 * Splits the conference back into its calls; the last one stays active, the others are held.
	 */
	@Override
	public void endConference(ConferenceCall conference) throws SipCallsManagerException {
		synchronized (mCalls) {
			if (!mCalls.remove(conference)) {
				throw new SipCallsManagerException("Unknown conference: " + conference);
			}
			for (AbstractSipCall member : conference.getCalls()) {
				if (!member.isEnded()) {
					mCalls.add(member);
				}
			}
			// The last listed call becomes active: with a ringing call C listed first, members A
			// and B are appended after it, so B is chosen.
			mActiveCall = mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
		}
		try {
			for (AbstractSipCall member : conference.getCalls()) {
				member.removeFromConference();
			}
		} catch (ISipCall.SipCallException e) {
			throw new SipCallsManagerException(e);
		}
		// Runs after the stack calls, so every talking call except the new active one is held.
		holdOtherCalls(mActiveCall);
		notifyCalls();
	}

	/**
	 * Queued against callId and run on the main looper; an unknown id is ignored.
	 */
	protected void scheduleCallStateChange(final int callId, final ISipCallStateChangeHandler handler) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The call is looked up when the post runs rather than when it is queued, so an
				// event for a call removed in between is dropped.
				AbstractSipCall call = findCall(callId);
				if (call == null) {
					Log.w("AbstractSipCallsManager state change for unknown call id: " + callId);
					return;
				}
				// The state and remote hold are read before the handler runs so that their changes
				// can be detected afterwards.
				int oldState = call.getState();
				boolean remoteHeld = call.isRemoteHeld();
				handler.handleStateChange(call);
				int newState = call.getState();
				if (oldState != newState) {
					onStateChanged(call, oldState, newState);
					// From CONNECTING (4) on, the ringing, knocking and dialling tones end;
					// CALLING 1 to EARLY 3 keeps the dial tone.
					if (newState >= STATE_CONNECTING) {
						stopAudioCues(call);
					}
				}
				if (remoteHeld != call.isRemoteHeld()) {
					// remoteHeld holds the old value, so false to true starts the music and true
					// to false stops it.
					playHoldMusic(call, !remoteHeld);
				}
				if (call.isEnded()) {
					// An ended call is removed after the cues are handled, so onCallEnded runs
					// once its final state is processed.
					removeCall(call);
				}
				notifyCalls();
			}
		});
	}

	/**
	 * While a GSM call is off-hook the talking SIP calls are held.
	 */
	protected void scheduleGsmCallStateChange() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getGsmCallState() == GSM_CALL_STATE_OFFHOOK) {
					// null keeps no call, so every confirmed call not already held is put on hold.
					holdOtherCalls(null);
					notifyCalls();
				}
			}
		});
	}

	void scheduleCallRemoval(final AbstractSipCall call) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				removeCall(call);
				notifyCalls();
			}
		});
	}

	private void checkCallsLimit() throws SipCallsManagerException {
		synchronized (mCalls) {
			// Example: with a maximum of 2 and two listed entries the new call is refused; a
			// conference counts as one entry.
			if (mCalls.size() >= getMaxCallsCount()) {
				throw new SipCallsManagerException("Calls limit reached: " + mCalls.size());
			}
		}
	}

	private void addCall(AbstractSipCall call) {
		mCalls.add(call);
		call.mCallsManager = this;
	}

	private AbstractSipCall findCall(int callId) {
		// Searches conference members too, so an event for a joined call still finds it.
		for (AbstractSipCall call : allCalls()) {
			if (call.getId() == callId) {
				return call;
			}
		}
		return null;
	}

	/**
	 * Drops the call, also out of a conference, which falls back to a plain call when one member
	 * is left.
	 */
	private void removeCall(AbstractSipCall call) {
		boolean removed;
		synchronized (mCalls) {
			removed = mCalls.remove(call);
			// Conferences are searched only when the call was not a top-level entry, and the loop
			// stops at the first conference holding it.
			for (int i = 0; i < mCalls.size() && !removed; i++) {
				if (mCalls.get(i) instanceof ConferenceCall) {
					ConferenceCall conference = (ConferenceCall) mCalls.get(i);
					List<AbstractSipCall> rest = new ArrayList<AbstractSipCall>(Arrays.asList(conference.getCalls()));
					if (rest.remove(call)) {
						removed = true;
						// Example: a conference of three that loses one stays a conference of two;
						// a conference of two becomes its remaining call.
						ISipCall replacement = rest.size() > 1 ? new ConferenceCall(rest.toArray(new AbstractSipCall[rest.size()])) : rest.get(0);
						mCalls.set(i, replacement);
						if (mActiveCall == conference) {
							mActiveCall = replacement;
						}
					}
				}
			}
			// Losing the active call makes the last listed entry active, or none when the list is
			// empty.
			if (mActiveCall == call) {
				mActiveCall = mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
			}
		}
		// Cues are stopped and the link cleared only for a call that was actually listed, so a
		// second removal does nothing.
		if (removed) {
			call.mCallsManager = null;
			onCallEnded(call);
		}
	}

	private void notifyCalls() {
		ISipCall[] calls;
		ISipCall active;
		synchronized (mCalls) {
			// The snapshot is taken under the lock and listeners run outside it, so they see a
			// consistent list and active call without holding the lock.
			calls = mCalls.toArray(new ISipCall[mCalls.size()]);
			active = mActiveCall;
		}
		for (ISipCallsManagerListener listener : mListeners) {
			listener.onCalls(calls, active);
		}
	}

	private void holdOtherCalls(ISipCall keep) {
		List<AbstractSipCall> kept = keep == null ? new ArrayList<AbstractSipCall>() : members(keep);
		for (AbstractSipCall call : allCalls()) {
			// Only confirmed calls not already on local hold are held, so repeated calls send no
			// second hold; a failure on one call does not stop the rest.
			if (!kept.contains(call) && call.isConfirmed() && !call.isLocalHeld()) {
				try {
					onSetCallHold(call, true);
				} catch (ISipCall.SipCallException e) {
					Log.w("AbstractSipCallsManager error holding call " + call + ": " + e);
				}
			}
		}
	}

	private boolean hasOtherConfirmedCall(ISipCall call) {
		for (AbstractSipCall other : allCalls()) {
			if (other != call && other.isConfirmed()) {
				return true;
			}
		}
		return false;
	}

	private void stopAudioCues(ISipCall call) {
		ISipAudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			audioManager.stopRinging(call);
			audioManager.stopKnocking(call);
			audioManager.stopDialing(call);
		}
	}

	/**
	 * Hold music plays while the far end holds the call, until it resumes or the call ends.
	 */
	private void playHoldMusic(ISipCall call, boolean play) {
		ISipAudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			Log.d("AbstractSipCallsManager hold music " + (play ? "starts" : "stops") + " for " + call);
			if (play) {
				audioManager.startPlayOnHoldMusic(call);
			} else {
				audioManager.stopPlayOnHoldMusic(call);
			}
		}
	}

	private ISipAudioManager getAudioManager() {
		return mSipManager != null ? mSipManager.getAudioManager() : null;
	}

	/**
	 * Every call, conference members included.
	 */
	private List<AbstractSipCall> allCalls() {
		List<AbstractSipCall> calls = new ArrayList<AbstractSipCall>();
		// Copied under the lock so callers can iterate and call the stack without holding it.
		synchronized (mCalls) {
			for (ISipCall call : mCalls) {
				calls.addAll(members(call));
			}
		}
		return calls;
	}

	private static List<AbstractSipCall> members(ISipCall call) {
		if (call instanceof ConferenceCall) {
			// A fresh list each time, so callers may change it; a plain call must be an
			// AbstractSipCall, or the cast fails.
			return new ArrayList<AbstractSipCall>(Arrays.asList(((ConferenceCall) call).getCalls()));
		}
		List<AbstractSipCall> calls = new ArrayList<AbstractSipCall>();
		calls.add((AbstractSipCall) call);
		return calls;
	}
}
