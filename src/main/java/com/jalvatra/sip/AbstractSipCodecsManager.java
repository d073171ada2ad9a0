/*
 * Pushes the codec list into the stack each time the SIP manager reports it is ready. open stores
 * the manager and registers a listener whose only active callback, onReady, calls initCodecs.
 * close removes that listener, so codecs are no longer reapplied. Subclasses supply getCodecs and
 * setUpdateCodec, which do the stack work.
 */
package com.jalvatra.sip;

/**
 * Hands the codecs to the stack each time the SIP manager is ready (service bound, stack up).
 */
public abstract class AbstractSipCodecsManager implements ISipCodecsManager {

	private ISipManager mSipManager;

	/**
	 * Only onReady acts; the other callbacks are required by the interface and left empty.
	 */
	private final ISipManager.SipManagerListener mReadyListener = new ISipManager.SipManagerListener() {

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
		}

		@Override
		public void onReady(ISipManager sipManager) {
			initCodecs();
		}

		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
		}
	};

	public void open(ISipManager sipManager) {
		mSipManager = sipManager;
		mSipManager.registerListener(mReadyListener);
	}

	public void close() {
		if (mSipManager != null) {
			mSipManager.unregisterListener(mReadyListener);
		}
	}

	/**
	 * Enabled codecs get their priority, disabled ones priority 0.
	 */
	@Override
	public void initCodecs() {
		for (Codec codec : getCodecs()) {
			if (codec.isEnabled()) {
				setUpdateCodec(codec);
			} else {
				// A fresh Codec with priority 0 is built because a Codec's priority is final and
				// cannot be lowered in place.
				setUpdateCodec(new Codec(codec.getName(), 0, codec.getType(), false));
			}
		}
	}
}
