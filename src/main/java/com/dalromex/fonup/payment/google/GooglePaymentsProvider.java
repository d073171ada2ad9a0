/*
 * Stand-in for Google Play in-app billing, which is not available here. Billing answers as reached,
 * and every purchase ends unpaid (CANCELED), as Google Play's purchase window tells the user in a
 * toast. Only a test's own call to setAnswers changes that.
 */
package com.dalromex.fonup.payment.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalromex.fonup.payment.ConstantsUtils;
import com.dalromex.fonup.payment.PaymentsProvider;
import com.jalvatra.util.Log;

public class GooglePaymentsProvider extends PaymentsProvider {

	/**
	 * Static, so setAnswers changes the answers of every instance, including ones already created.
	 */
	private static boolean sSupported = true;
	private static ConstantsUtils.PurchaseState sPurchaseState = ConstantsUtils.PurchaseState.CANCELED;

	/**
	 * Posts to the main looper, so observer callbacks and the toast run on the main thread, after
	 * the calling method has already returned its value.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;

	public GooglePaymentsProvider(Context context) {
		mContext = context;
	}

	/**
	 * For tests only: whether billing answers as supported, and how each purchase ends.
	 */
	public static void setAnswers(boolean supported, ConstantsUtils.PurchaseState purchaseState) {
		sSupported = supported;
		sPurchaseState = purchaseState;
	}

	@Override
	public boolean isPaymentsSupported() {
		if (sSupported) {
			mHandler.post(new Runnable() {
				public void run() {
					// Read when the post runs, not when it was queued, so an observer unregistered
					// or closed in between gets nothing.
					if (mObserver != null) {
						mObserver.onPaymentSupported(true);
					}
				}
			});
		}
		// When unsupported nothing is posted, and the false return is the only answer, as the
		// PaymentsProvider contract allows.
		return sSupported;
	}

	@Override
	public boolean requestPurchase(final String productId) {
		Log.d("GooglePaymentsProvider: purchase " + productId + " for " + mAction);
		if (sSupported) {
			mHandler.post(new Runnable() {
				public void run() {
					// Shows the product id and the outcome; sPurchaseState is read when this runs,
					// so a setAnswers call between the request and the post changes the outcome.
					Toast.makeText(mContext, "Google Play: " + productId + " " + sPurchaseState, Toast.LENGTH_SHORT).show();
					if (mObserver != null) {
						mObserver.onPurchaseResponse(sPurchaseState);
					}
				}
			});
		}
		return sSupported;
	}

	@Override
	public void close() {
		// Only drops the observer; posts already queued still run but find no observer.
		unregisterObserver();
	}
}
