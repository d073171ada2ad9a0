/*
 * Empty IBalanceHandler: the siplink manager passed to the constructor is not kept, check and
 * listener registration do nothing, and getCurrentBalance always returns null.
 */
package com.dalromex.fonup.features.balance;

import com.jalvatra.sip.ISiplinkManager;

/**
 * Balance over siplink; not selected in this build (FeaturesManager), it reports nothing.
 */
public class VPSBalance implements IBalanceHandler {

	public VPSBalance(ISiplinkManager siplinkManager) {
	}

	@Override
	public void check(OnAction action, String... params) {
	}

	@Override
	public void registerListener(IBalanceListener listener) {
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
	}

	@Override
	public String getCurrentBalance() {
		return null;
	}
}
