/*
 * Builds the invitation text from the app name and the app link, and sends it to the SMS composer
 * through an ACTION_SENDTO intent.
 */
package com.dalromex.fonup.features.tellfriend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.fonup.R;
import com.dalromex.fonup.util.VersionManager;

/**
 * Invites friends to the app.
 */
public class TellFriendUtils {

	private Activity mActivity;

	public TellFriendUtils(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Opens the SMS composer for the number with the invitation text.
	 */
	public void tellBySms(String number) {
		// The number is uri-encoded, so characters such as '+' or spaces survive in the smsto:
		// uri.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
		intent.putExtra("sms_body", getTellFriendText(mActivity));
		mActivity.startActivity(intent);
	}

	public static String getTellFriendText(Activity activity) {
		return activity.getString(R.string.tell_friend_text, activity.getString(R.string.app_name), VersionManager.FACEBOOK_LINK_TO_APP);
	}
}
