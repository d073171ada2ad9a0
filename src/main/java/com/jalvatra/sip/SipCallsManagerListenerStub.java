/*
 * Implements the calls listener with an onCalls that ignores its arguments, so subclasses override
 * only the callbacks they use.
 */
package com.jalvatra.sip;

/**
 * Listener with an empty body, to override as needed.
 */
public class SipCallsManagerListenerStub implements ISipCallsManager.ISipCallsManagerListener {

	@Override
	public void onCalls(ISipCall[] calls, ISipCall activeCall) {
	}
}
