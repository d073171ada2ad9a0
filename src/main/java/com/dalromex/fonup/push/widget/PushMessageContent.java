/*
 * Shows one pushed message and offers replies to its sender. setNotificationContentFromIntent
 * stores the sender's address, name and message kind in fields and resets the reply box; the click
 * and text handlers wired in onFinishInflate read those fields later, so every action goes to the
 * sender of the last intent set. The listener must be set before the user touches anything, as no
 * handler checks it.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.messages.MessageBodyEscapingHelper;
import com.dalromex.fonup.push.PushNotificationActivity;

/**
 * Body of a message push: sender and text (a tap opens the conversation), a quick reply, call and
 * video call. Extras: "cl" address, "cdn" display name, "msg" text, "MESSAGES_TYPE".
 */
public class PushMessageContent extends PushNotificationContent {
	private TextView mDisplayName;
	private TextView mText;
	private EditText mReply;
	private PushMessageContentListener mListener;
	private String mAddress;
	private String mMessageDisplayName;
	/**
	 * From the "MESSAGES_TYPE" extra, 0 when missing; only handed back to the listener on a tap of
	 * the text.
	 */
	private int mMessagesType;

	public interface PushMessageContentListener {
		void onMessageClick(int messagesType, String displayName, String address);
		void onMessageSend(String address, String displayName, String text);
		void onCallButtonClick(String address, String displayName);
		void onVideoButtonClick(String address, String displayName);
		void onMessageStarted();
	}

	public PushMessageContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDisplayName = (TextView) findViewById(R.id.push_message_display_name);
		mText = (TextView) findViewById(R.id.push_message_text);
		mReply = (EditText) findViewById(R.id.push_message_reply);
		mText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onMessageClick(mMessagesType, mMessageDisplayName, mAddress);
			}
		});
		mReply.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every change that leaves text in the box, not once: typing "hi" calls
				// onMessageStarted twice, while clearing the box calls nothing.
				if (s.length() > 0) {
					mListener.onMessageStarted();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.push_message_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the box's text as it is, empty included; nothing here checks or clears
				// it.
				mListener.onMessageSend(mAddress, mMessageDisplayName, mReply.getText().toString());
			}
		});
		findViewById(R.id.push_message_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCallButtonClick(mAddress, mMessageDisplayName);
			}
		});
		findViewById(R.id.push_message_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onVideoButtonClick(mAddress, mMessageDisplayName);
			}
		});
	}

	public void setListener(PushMessageContentListener listener) {
		mListener = listener;
	}

	/**
	 * The sound plays unless the pop-up is only being recreated.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		mAddress = intent.getStringExtra("cl");
		mMessageDisplayName = intent.getStringExtra("cdn");
		mMessagesType = intent.getIntExtra("MESSAGES_TYPE", 0);
		mDisplayName.setText(VippieApplication.getDisplayName(mMessageDisplayName));
		// The "msg" extra is shown after unescaping with MessageBodyEscapingHelper.
		mText.setText(MessageBodyEscapingHelper.unescape(intent.getStringExtra("msg")));
		// Clears a reply left from an earlier push when the same view shows a new one; the box
		// ends empty, so this reset makes no onMessageStarted call.
		mReply.setText("");
		// Defaults to true, so a missing extra plays the sound.
		if (intent.getBooleanExtra(PushNotificationActivity.PLAY_SOUND_NOTIFICATION, true)) {
			VippieApplication.getSipManager().getAudioManager().playNotification();
		}
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_message_content;
	}
}
