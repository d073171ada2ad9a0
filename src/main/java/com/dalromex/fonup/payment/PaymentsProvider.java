/*
 * Base for store payment providers: a caller registers an observer and sets the action, then
 * checks support and requests purchases, whose answers arrive later through the observer; close
 * ends the session.
 */
package com.dalromex.fonup.payment;

/**
 * In-app payments of one store. One observer at a time gets the support check and purchase
 * results; the action tells what the next purchase is for.
 */
public abstract class PaymentsProvider {

	public enum PaymentAction {
		RECHARGE
	}

	/**
	 * Replaced by each registerObserver, so a second observer takes the first one's place without
	 * notice; null after unregisterObserver.
	 */
	protected PaymentsObserver mObserver;
	protected PaymentAction mAction;

	public void registerObserver(PaymentsObserver observer) {
		mObserver = observer;
	}

	public void unregisterObserver() {
		mObserver = null;
	}

	public void setAction(PaymentAction action) {
		mAction = action;
	}

	/**
	 * False when the store cannot be reached; otherwise the observer later gets
	 * onPaymentSupported.
	 */
	public abstract boolean isPaymentsSupported();

	/**
	 * False when the purchase cannot be started; otherwise the observer later gets
	 * onPurchaseResponse.
	 */
	public abstract boolean requestPurchase(String productId);

	public abstract void close();
}
