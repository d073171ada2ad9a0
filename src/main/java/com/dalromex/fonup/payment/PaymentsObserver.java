/*
 * Callbacks a payments provider uses to report the support check and purchase outcomes.
 */
package com.dalromex.fonup.payment;

public interface PaymentsObserver {

	void onPaymentSupported(boolean supported);

	void onPurchaseResponse(ConstantsUtils.PurchaseState responseState);
}
