/*
 * Holds back a share action until the SIP manager reports registration, then calls the listener's
 * onRegistered. handleShareFromIntentIfProvided checks for an ACTION_SEND intent, creates a
 * progress dialog and posts a message to the handler. The handler either finishes at once when
 * already registered, or shows the dialog and subscribes to registration results. A successful
 * result posts the same message again, so every check runs in handleMessage. clean unsubscribes
 * and hides the dialog after success or an error.
 */
package com.dalromex.fonup.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class ShareActionHelper {

	/**
	 * Created in handleShareFromIntentIfProvided before the first message is posted; the handler
	 * calls show and dismiss on it without a null check.
	 */
	ProgressDialog progressDialog;
	private Context mContext;

	/**
	 * The what code of the one message the handler acts on; any other code is ignored.
	 */
	private static final int MSG_SHARE_ATTACHMENT = 9;

	private IShareActionHelper mListener;

	public ShareActionHelper(Context context, IShareActionHelper iHelper) {
		mListener = iHelper;
		mContext = context;
	}

	/**
	 * Bound to the looper of the thread that builds this helper. When registered, it dismisses the
	 * dialog, notifies the listener and unsubscribes. Otherwise it shows the dialog and waits. Any
	 * exception is logged and clean runs, so the registration listener isn't left subscribed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHARE_ATTACHMENT:
				try {
					Log.d("ShareActionHelper handle attachment");
					if (VippieApplication.getSipManager().isRegistered()) {
						Log.d("ShareActionHelper: register and ready to go!");
						progressDialog.dismiss();
						mListener.onRegistered();
						clean();
					} else {
						progressDialog.show();
						waitUntilRegistered();
					}
				} catch (Exception e) {
					Log.w("ShareActionHelper Error while handling attachment: ", e);
					clean();
				}
				break;

			default:
				break;
			}
		}
	};

	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onRegistrationStarted(ISipManager sipManger) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManger, int status, int lastStatus,
				String regStateInfo) {
			// Only a change to 200 from a different last status re-posts the check. For example,
			// 200 after 401 posts, while 200 after 200 or any non-200 status only logs.
			if (status == 200 && lastStatus != 200) {
				scheduleShareAttachmentAfterRegistration();
			} else {
				Log.d("ShareActionHelper: share failed");
			}
		}

		@Override
		public void onReady(ISipManager sipManger) {
		}

		@Override
		public void onOpen(ISipManager sipManger) {
		}

		@Override
		public void onClose(ISipManager sipManger) {
		}
	};

	/**
	 * Posting rather than calling directly means the check always runs inside handleMessage on the
	 * handler's thread, whichever thread calls this.
	 */
	private void scheduleShareAttachmentAfterRegistration() {
		handler.sendEmptyMessage(MSG_SHARE_ATTACHMENT);
	}

	/**
	 * Runs after success or failure so registration results stop arriving; the dialog is dismissed
	 * only if it exists and is showing.
	 */
	private void clean() {
		unregisterSipManagerListener();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Method checks if intent is used for sharing some attachment. If so, it
	 * waits until SIP is registered and then notifies the listener.
	 * 
	 * @param intent
	 */
	public void handleShareFromIntentIfProvided(Intent intent) {
		if (isActionShareForIntent(intent)) {
			Log.d("ShareActionHelper: handleShareFromIntentIfProvided");

			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle("Waiting for registration");

			scheduleShareAttachmentAfterRegistration();
		}
	}

	/**
	 * True only for ACTION_SEND; other actions, including ACTION_SEND_MULTIPLE, return false.
	 */
	public static boolean isActionShareForIntent(Intent intent) {
		String action = intent.getAction();
		intent.getType();

		return Intent.ACTION_SEND.equals(action);
	}

	/**
	 * Subscribes first and then checks again, so a registration that completes between the
	 * handler's check and the subscription still posts the message instead of being missed.
	 */
	private void waitUntilRegistered() {
		Log.d("ShareActionHelper waiting until register");
		registerSipManagerListener();
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleShareAttachmentAfterRegistration();
		}
	}

	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}

	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager().unregisterListener(sipManagerListener);
	}
	
	/**
	 * Sets received data from start intent to given intent
	 * @param srcIntent where data are stored
	 * @param dstIntent where data should be set
	 */
	public static void extractDataFromStartIntent(Intent srcIntent, Intent dstIntent) {
		// Copies only the action and the EXTRA_STREAM URI, not other extras; a missing URI is put
		// as a null extra.
		String action = srcIntent.getAction();
		Uri mediaUri = srcIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		Log.d("ShareActionHelper: uri: " + mediaUri);
		dstIntent.setAction(action);
		dstIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
	}

	/**
	 * Called from the handler once registration is confirmed.
	 */
	public static interface IShareActionHelper {
		public void onRegistered();
	}
}
