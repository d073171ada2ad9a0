/*
 * Stand-in for the Facebook SDK 3 class com.facebook.android.Facebook (no Facebook service here).
 * authorize() signs in at once with a local token that expires after EXPIRES_IN seconds;
 * dialog() completes at once, with a "post_id" for the "feed" action.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	private static final long EXPIRES_IN = 3600L;

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private int mPosts = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * A token that has not expired; expiry 0 means never.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAccessToken = mAppId + "-token";
		mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		if ("feed".equals(action)) {
			values.putString("post_id", mAppId + "_" + (++mPosts));
		}
		listener.onComplete(values);
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
