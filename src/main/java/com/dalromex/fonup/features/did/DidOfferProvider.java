/*
 * Asks the store service, with an authenticated post, for the account's DID numbers and turns each
 * string of the returned "dids" array into a DidNumber. Each getNumbers call starts its own
 * thread. The Context passed to the constructor is not kept.
 */
package com.dalromex.fonup.features.did;

import android.content.Context;

import com.dalromex.fonup.http.FastPostHttpUserAuth;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the store service, as the logged-in user, for the account's DID numbers. Callbacks come on
 * a worker thread: onRequestStart, then onNumbersList or onCommunicationError, then onRequestEnd.
 */
public class DidOfferProvider {

	private static final String WS_DID_LINK = VersionManager.VIPPIE_WEB_SERVER + "/store.ashx";
	private static final String DID_METHOD = "sm";

	private IDidOfferProvider mListener;

	public DidOfferProvider(Context context, IDidOfferProvider listener) {
		mListener = listener;
	}

	/**
	 * The answer is {"dids":["48221234567", ...]}.
	 */
	public void getNumbers() {
		new Thread() {
			@Override
			public void run() {
				// onRequestStart and onRequestEnd bracket every request. Neither path returns
				// early, so onRequestEnd runs after success and after failure.
				mListener.onRequestStart();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair(DID_METHOD, "dids"));
				try {
					String response = new FastPostHttpUserAuth().request(nameValuePairs, WS_DID_LINK);
					// A missing "dids" key, a non-array value or non-JSON text throws here and
					// becomes onCommunicationError. An empty array yields an empty list rather
					// than an error.
					JSONArray dids = new JSONObject(response).getJSONArray("dids");
					ArrayList<DidNumber> list = new ArrayList<DidNumber>();
					for (int i = 0; i < dids.length(); i++) {
						DidNumber didNumber = new DidNumber();
						didNumber.number = dids.getString(i);
						list.add(didNumber);
					}
					mListener.onNumbersList(list);
				} catch (Exception e) {
					Log.e("DidOfferProvider: numbers request failed ", e);
					mListener.onCommunicationError();
				}
				mListener.onRequestEnd();
			}
		}.start();
	}
}
