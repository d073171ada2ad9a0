/*
 * Asks, before a call, whether the dialed number belongs to an app user, then offers the matching
 * actions. Callers post messages to the Handler from getHandler. MSG_SEARCHING shows the dialog
 * with a progress view, and a later result message swaps in the buttons. Any button dismisses the
 * dialog and calls the IBuddyDialog callback. The no-argument Handler binds to the thread that
 * creates the dialog, and handleMessage touches views, so the dialog must be built on the UI
 * thread.
 */
package com.dalromex.fonup.dialer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.ui.CustomAlertDialog;

/**
 * Dialog of the number check before a call. Its handler switches the state: 0 searching (shows
 * the dialog), 1 FONup user (free call or free video call), 2 other number with the rate text as
 * obj (paid call or SMS invitation).
 */
public class BuddyDialog extends CustomAlertDialog {

	public interface IBuddyDialog {
		void makePaidCall();

		void makeFreeVideoCall();

		void makeFreeCall();

		void inviteBySMS();
	}

	/**
	 * Values of Message.what. Only these three change the dialog; any other value is ignored.
	 */
	static final int MSG_SEARCHING = 0;
	static final int MSG_VIPPIE_USER = 1;
	static final int MSG_NON_VIPPIE_USER = 2;

	private IBuddyDialog mCallback;
	private TextView mText;
	private View mProgress;
	private View mFreeCallButton;
	private View mFreeVideoCallButton;
	private View mPaidCallButton;
	private View mInviteButton;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCHING:
				mText.setText(R.string.buddy_dialog_searching);
				setState(true, false, false);
				// Only the searching state shows the dialog. The result states update it in place,
				// so a result sent without an earlier MSG_SEARCHING changes a dialog that is not
				// showing.
				show();
				break;
			case MSG_VIPPIE_USER:
				mText.setText(getContext().getString(R.string.buddy_dialog_vippie_user, getContext().getString(R.string.app_name)));
				setState(false, true, false);
				break;
			case MSG_NON_VIPPIE_USER:
				// msg.obj must be a String holding the rate text, or null. Any other type throws
				// ClassCastException.
				mText.setText((String) msg.obj);
				setState(false, false, true);
				break;
			}
		}
	};

	public BuddyDialog(Activity activity, IBuddyDialog callback) {
		super(activity);
		mCallback = callback;
		View layout = setView(R.layout.buddy_dialog);
		mText = (TextView) layout.findViewById(R.id.buddy_dialog_text);
		mProgress = layout.findViewById(R.id.buddy_dialog_progress);
		mFreeCallButton = layout.findViewById(R.id.buddy_dialog_free_call);
		mFreeVideoCallButton = layout.findViewById(R.id.buddy_dialog_free_video_call);
		mPaidCallButton = layout.findViewById(R.id.buddy_dialog_paid_call);
		mInviteButton = layout.findViewById(R.id.buddy_dialog_invite);
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button closes the dialog first. Any view that is none of the first three
				// is taken to be the invite button.
				dismiss();
				if (v == mFreeCallButton) {
					mCallback.makeFreeCall();
				} else if (v == mFreeVideoCallButton) {
					mCallback.makeFreeVideoCall();
				} else if (v == mPaidCallButton) {
					mCallback.makePaidCall();
				} else {
					mCallback.inviteBySMS();
				}
			}
		};
		mFreeCallButton.setOnClickListener(buttonListener);
		mFreeVideoCallButton.setOnClickListener(buttonListener);
		mPaidCallButton.setOnClickListener(buttonListener);
		mInviteButton.setOnClickListener(buttonListener);
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Exactly one flag is true in each state: the progress view alone while searching, the two
	 * free-call buttons for an app user, and the paid call and invite buttons otherwise.
	 */
	private void setState(boolean searching, boolean vippieUser, boolean nonVippieUser) {
		mProgress.setVisibility(searching ? View.VISIBLE : View.GONE);
		mFreeCallButton.setVisibility(vippieUser ? View.VISIBLE : View.GONE);
		mFreeVideoCallButton.setVisibility(vippieUser ? View.VISIBLE : View.GONE);
		mPaidCallButton.setVisibility(nonVippieUser ? View.VISIBLE : View.GONE);
		mInviteButton.setVisibility(nonVippieUser ? View.VISIBLE : View.GONE);
	}
}
