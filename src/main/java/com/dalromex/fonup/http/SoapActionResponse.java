/*
 * Carries the HTTP status and body of one SOAP call from SoapRequestAsyncTask to its handler.
 */
package com.dalromex.fonup.http;

public class SoapActionResponse {

	/**
	 * Compare getStatus with this before using the body, which holds the server's error body for
	 * statuses of 400 and up.
	 */
	public static final int RESPONSE_CODE_OK = 200;

	private final int mStatus;
	private final String mResponse;

	/**
	 * @param status the HTTP status, -1 when the request failed
	 */
	public SoapActionResponse(int status, String response) {
		mStatus = status;
		mResponse = response;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getResponse() {
		return mResponse;
	}
}
