/*
 * Contract for balance providers. Callers register an IBalanceListener and call check, then
 * receive either onBalance with the formatted text or onError. OnAction tells why the check was
 * made.
 */
package com.dalromex.fonup.features.balance;

/**
 * Account balance provider. Listeners may be called on any thread.
 */
public interface IBalanceHandler {

	public interface IBalanceListener {
		void onBalance(String balance);

		void onError();
	}

	public enum OnAction {
		REFRESH, ON_REGISTRATION
	}

	/**
	 * Asks for the balance; the result goes to the registered listeners.
	 */
	void check(OnAction action, String... params);

	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);

	/**
	 * Last balance text, null before the first result.
	 */
	String getCurrentBalance();
}
