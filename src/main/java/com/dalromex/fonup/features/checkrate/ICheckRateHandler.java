/*
 * Contract for looking up a call rate: checkRate reports to the given listener either a RateInfo
 * with the bare rate text or onError.
 */
package com.dalromex.fonup.features.checkrate;

/**
 * Rate of a call to a number. Listeners may be called on any thread.
 */
public interface ICheckRateHandler {

	public class RateInfo {
		/**
		 * Bare amount, without the currency.
		 */
		public String mRate;
	}

	public interface ICheckRateListener {
		void onRateResult(RateInfo info);

		void onError();
	}

	void checkRate(String number, ICheckRateListener listener);
}
