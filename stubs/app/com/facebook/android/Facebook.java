/*
 * Stand-in for the Facebook SDK 3 class com.facebook.android.Facebook (no Facebook service here).
 * authorize() and dialog() show a plain dialog in place of Facebook's web dialog: the login gives a
 * local token that expires after EXPIRES_IN seconds; "Share" in the feed dialog posts (a "post_id"
 * in the answer), "Cancel" closes it without a post, and back cancels either dialog.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

	/**
	 * permissions and activityCode are ignored, unlike the SDK, which asks for those permissions
	 * and uses activityCode for its login activity's result.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		show(activity, "Log in to Facebook", "Log in", null, listener, new Runnable() {
			public void run() {
				mAccessToken = mAppId + "-token";
				mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000L;
				Bundle values = new Bundle();
				values.putString("access_token", mAccessToken);
				values.putString("expires_in", String.valueOf(EXPIRES_IN));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * action is ignored and every call acts as the feed dialog, unlike the SDK, which opens the
	 * dialog that action names.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		show(context, parameters.getString("name") + "\n" + parameters.getString("description") + "\n" + parameters.getString("link"), "Share",
				new Bundle(), listener, new Runnable() {
					public void run() {
						Bundle values = new Bundle();
						values.putString("post_id", mAppId + "_" + (++mPosts));
						listener.onComplete(values);
					}
				});
	}

	/**
	 * "Cancel" answers closed (no post) when given, as Facebook's feed dialog does; else it cancels.
	 */
	private static void show(Context context, String message, String ok, final Bundle closed, final DialogListener listener, final Runnable onOk) {
		new AlertDialog.Builder(context).setTitle("Facebook").setMessage(message).setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onOk.run();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (closed != null) {
					listener.onComplete(closed);
				} else {
					listener.onCancel();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		}).show();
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
