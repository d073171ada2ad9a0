/*
 * Empty IBalanceHandler: check and listener registration do nothing, so no listener is ever
 * called, and getCurrentBalance always returns null.
 */
package com.dalromex.fonup.features.balance;

/**
 * Balance provider not selected in this build (FeaturesManager); it reports nothing.
 */
public class PortaBalance implements IBalanceHandler {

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
