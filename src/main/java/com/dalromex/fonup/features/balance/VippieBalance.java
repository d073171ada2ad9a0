/*
 * Fetches the logged-in user's balance with an authenticated HTTP post, then formats it with the
 * configured currency and two decimals. It caches the result and passes it to every registered
 * listener. check only starts a thread and returns at once. The listener list is copy-on-write, so
 * registering or unregistering during a broadcast leaves the loop in progress undisturbed.
 */
package com.dalromex.fonup.features.balance;

import com.dalromex.fonup.http.FastPostHttpUserAuth;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Balance of the logged-in user from the web server. Each check runs on its own thread, and the
 * listeners are called there.
 */
public class VippieBalance implements IBalanceHandler {

	private static final String BALANCE_WS_LINK = VersionManager.VIPPIE_WEB_SERVER + "/balance.ashx";
	private static final String JSON_BALANCE = "b";
	/**
	 * Always two decimals: 12.5 becomes "12.50".
	 */
	private static final DecimalFormat VALUE_BALANCE = new DecimalFormat("0.00");

	private final List<IBalanceListener> mListeners = new CopyOnWriteArrayList<IBalanceListener>();
	private String mCurrentBalance;

	@Override
	public void check(OnAction action, String... params) {
		// Both actions fetch the balance; the parameters are not used.
		Thread thread = new Thread() {
			@Override
			public void run() {
				requestBalance();
			}
		};
		thread.start();
	}

	private void requestBalance() {
		String balance = null;
		try {
			String response = new FastPostHttpUserAuth().request(null, BALANCE_WS_LINK);
			Log.d("VippieBalance: response: " + response);
			// An answer of {"b":12.5} gives CURRENCY followed by "12.50". A missing "b" or
			// non-JSON text throws, and balance stays null.
			balance = VersionManager.CURRENCY + VALUE_BALANCE.format(new JSONObject(response).getDouble(JSON_BALANCE));
		} catch (Exception e) {
			Log.e("VippieBalance: cannot get balance " + e);
		}
		// A failure leaves mCurrentBalance unchanged, so getCurrentBalance keeps returning the
		// last good value.
		if (balance != null) {
			mCurrentBalance = balance;
			for (IBalanceListener listener : mListeners) {
				listener.onBalance(balance);
			}
		} else {
			for (IBalanceListener listener : mListeners) {
				listener.onError();
			}
		}
	}

	@Override
	public void registerListener(IBalanceListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public String getCurrentBalance() {
		return mCurrentBalance;
	}
}
