/*
 * Wraps one Facebook client to log in with the publish_stream permission and to post a feed entry
 * about the app. When the singleton is first built, it reloads the access token and expiry saved
 * in the app settings. A successful login writes them back and then runs the caller's callback.
 * postOnWallDialogBox asks the user first; on yes, it logs in only when the session is not valid,
 * then calls postOnWall, whose outcome is shown in a toast.
 */
package com.dalromex.fonup.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.tellfriend.TellFriendUtils;
import com.dalromex.fonup.settings.SettingsEditor;

public class FacebookUtility {
	/**
	 * Set on the first getInstance call and reused after that, so every caller shares one client
	 * and session.
	 */
	private static FacebookUtility mFacebookUtility = null;

	private String[] mPermissions = {"publish_stream"};
	private Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);

	private FacebookUtility() {
		// Runs once for the singleton, so a saved token that has not expired can be reused without
		// a new login; the boolean result is ignored here.
		restoreSession();
	}

	public static FacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new FacebookUtility();
		}
		return mFacebookUtility;
	}

	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	public void login(final Activity activity, final OnCallbackAction onCallbackAction) {
		// The listener stores the session and invokes onCallbackAction only when the dialog
		// completes; on an error or a cancel it shows just the base toast, and the callback never
		// runs.
		mFacebook.authorize(activity, mPermissions, -1, new LoginDialogListener(activity, onCallbackAction));
	}

	public void postOnWallDialogBox(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The format placeholder in the question string is filled with the app name.
		final String msg = String.format(activity.getResources().getString(R.string.facebook_post_on_wall_question),
				activity.getResources().getString(R.string.app_name));
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Without a valid session, login runs first and the post follows from the login
				// callback, which uses the activity held by the listener.
				if (!mFacebook.isSessionValid()) {
					login(activity, new OnCallbackAction() {
						public void onSuccess(Activity activity) {
							postOnWall(activity);
						}
					});
				} else {
					postOnWall(activity);
				}
			}
		});
		builder.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void postOnWall(final Activity activity) {
		final Resources res = activity.getResources();
		// The feed description reuses the text of the tell-friend feature.
		final String msg = TellFriendUtils.getTellFriendText(activity);
		final Bundle params = new Bundle();
		params.putString("link", "http://www.company.example/business/app");
		params.putString("description", msg);
		params.putString("picture", "");
		params.putString("name", res.getString(R.string.app_name));
		// Opens the SDK feed dialog; UpdateStatusListener decides success from the returned
		// bundle.
		mFacebook.dialog(activity, "feed", params, new UpdateStatusListener(activity));
	}

	/**
	 * Restore session.
	 *
	 * @return true if can restore successfully, otherwise false.
	 */
	private boolean restoreSession() {
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		final String token = editor.get("settings_key_facebook_token").getValue();
		final int expires = editor.get("settings_key_facebook_expires").getValueInt();
		// An empty stored token skips both setters, so the session stays as the new client created
		// it.
		if (!"".equals(token)) {
			mFacebook.setAccessToken(token);
			mFacebook.setAccessExpires(expires);
		}
		return mFacebook.isSessionValid();
	}

	/**
	 * Store session.
	 */
	private void storeSession() {
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_facebook_token", mFacebook.getAccessToken());
		// The expiry is cast to int to match the int setting that restoreSession reads back; a
		// value beyond int range wraps when cast.
		editor.setSetting("settings_key_facebook_expires", (int) mFacebook.getAccessExpires());
		editor.commit();
	}

	/**
	 * Handles the login result by saving the token and expiry before calling the callback, so a
	 * later process can restore the session.
	 */
	private final class LoginDialogListener extends BaseDialogListener {
		private final OnCallbackAction onCallbackAction;

		public LoginDialogListener(final Activity activity, final OnCallbackAction onCallbackAction) {
			super(activity);
			this.onCallbackAction = onCallbackAction;
		}

		public void onComplete(Bundle values) {
			storeSession();
			onCallbackAction.onSuccess(mActivity);
		}

	}

	public class UpdateStatusListener extends BaseDialogListener {

		public UpdateStatusListener(final Activity activity) {
			super(activity);
		}

		@Override
		public void onComplete(final Bundle values) {
			final String postId = values.getString("post_id");
			// A null post_id means the dialog finished without creating a post, so the not-done
			// message is shown.
			if (postId != null) {
				Toast toast = Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_done), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(mActivity,
						mActivity.getResources().getText(R.string.facebook_post_on_wall_not_done), Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	/**
	 * Called with the listener's activity, and only after a login completes.
	 */
	public interface OnCallbackAction {
		void onSuccess(final Activity activity);
	}
}
