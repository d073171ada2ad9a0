/*
 * Keeps the latest list of calls and the active call reported by the calls manager. Updates are
 * applied on the thread that owns the Handler. Subclasses are notified once on the first update
 * and again on every update. waitUntilStateUpdated lets another thread block until that first
 * update has arrived.
 */
package com.dalromex.fonup.sip;

import android.os.Handler;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

import java.util.Arrays;

public class SipCallsManagerStateHolder extends SipCallsManagerListenerStub {

	/**
	 * Bound to the Looper of the thread that creates this object, so the fields change and the
	 * callbacks run only on that thread.
	 */
	private Handler mHandler = new Handler();
	private ISipCall[] mCalls;
	private ISipCall mActiveCall;
	private boolean mInitialCallsUpdate = false;
	private final Object mLock = new Object();

	@Override
	public void onCalls(final ISipCall [] calls, final ISipCall activeCall) {
		mHandler.post(new Runnable() {
			public void run() {
				Log.v(String.format("SipCallsManagerStateHolder.onCalls: %s active:%s", Arrays.toString(calls), activeCall));
				mCalls = calls;
				mActiveCall = activeCall;
				if(!mInitialCallsUpdate) {
					mInitialCallsUpdate = true;
					// The initial callback runs and waiters are woken before onCallsUpdated, which
					// runs for the first update too.
					onInitialCallsUpdated(calls, activeCall);
					synchronized (mLock) {
						mLock.notifyAll();
					}
				}
				onCallsUpdated(calls, activeCall);
			}
		});
	}
	
	public ISipCall[] getCalls() {
		return mCalls;
	}
	
	public ISipCall getActiveCall() {
		return mActiveCall;
	}
	
	protected void onInitialCallsUpdated(ISipCall [] calls, ISipCall activeCall) { }
	
	protected void onCallsUpdated(ISipCall [] calls, ISipCall activeCall) { }

	public void setKeepRefreshed(boolean refreshed) {
		ISipManager sipManager = VippieApplication.getSipManager();
		ISipCallsManager callsManager = sipManager.getCallManager();
		
		if(refreshed) {
			callsManager.registerListener(this);
		} else {
			callsManager.unregisterListener(this);
		}
	}
	
	public void refresh() throws ISipCallsManager.SipCallsManagerException {
		ISipManager sipManager = VippieApplication.getSipManager();
		ISipCallsManager callsManager = sipManager.getCallManager();
		callsManager.requestCalls(this);
	}
	
	/**
	 * Blocks until the first onCalls update is applied and ignores interrupts. It must not run on
	 * the Handler's thread, because the posted update could then never run.
	 */
	public void waitUntilStateUpdated() {
		synchronized (mLock) {
			while(!mInitialCallsUpdate) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					//ignored
				}
			}
		}
	}
}
