/*
 * Looks up the rate for a phone number with an unauthenticated HTTP post on a new thread. It hands
 * the server's rate text to the listener without parsing it. Each request calls exactly one of
 * onRateResult or onError.
 */
package com.dalromex.fonup.features.checkrate;

import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Rate of a number from the web server. Each request runs on its own thread, and the listener is
 * called there.
 */
public class VippieHttpCheckRate implements ICheckRateHandler {

	private static final String CHECK_RATE_WS_LINK = VersionManager.CHECK_RATE_URL + "/checkrate.ashx";
	private static final String JSON_RATE = "r";

	@Override
	public void checkRate(final String number, final ICheckRateListener listener) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				RateInfo info = null;
				List<NameValuePair> requestPairs = new ArrayList<NameValuePair>(1);
				try {
					// The number first goes through
					// SipContactsSynchronizationManager.prepareNumber, and an exception there also
					// ends in onError.
					requestPairs.add(new BasicNameValuePair("n", SipContactsSynchronizationManager.prepareNumber(number)));
					String response = new FastPostHttp().request(requestPairs, CHECK_RATE_WS_LINK);
					Log.d("VippieHttpCheckRate: response: " + response);
					info = new RateInfo();
					info.mRate = new JSONObject(response).getString(JSON_RATE);
				} catch (Exception e) {
					Log.e("VippieHttpCheckRate: cannot get rate " + e);
					// Reset because info is already assigned when getString fails, and a
					// half-filled RateInfo must not reach onRateResult.
					info = null;
				}
				if (info != null) {
					listener.onRateResult(info);
				} else {
					listener.onError();
				}
			}
		};
		thread.start();
	}
}
