/*
 * Placeholder ICheckRateHandler that answers every request at once with onError, on the caller's
 * thread.
 */
package com.dalromex.fonup.features.checkrate;

/**
 * Check-rate provider not selected in this build (FeaturesManager); every request fails.
 */
public class ResellerHttpCheckRate implements ICheckRateHandler {

	@Override
	public void checkRate(String number, ICheckRateListener listener) {
		listener.onError();
	}
}
