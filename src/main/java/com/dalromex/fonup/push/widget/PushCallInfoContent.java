/*
 * Fills a call pop-up body from a push intent and turns its buttons into listener calls.
 * setNotificationContentFromIntent stores address, name and Replaces header in fields, picks which
 * action group shows and starts the sound; the click handlers wired in onFinishInflate read those
 * fields only when tapped, so a button acts on the last intent set. The listener must be set
 * before any button can be tapped, as the handlers call it without a check.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.push.PushNotificationActivity;
import com.dalromex.fonup.push.VippiePushNotification;

/**
 * Body of a call push. An incoming call (extra "key") rings and offers answer and reject; a missed
 * call offers call, video call and message back. Extras: "cl" address, "cdn" display name,
 * "replaces" the Replaces header of the parked call.
 */
public class PushCallInfoContent extends PushNotificationContent {
	private TextView mDisplayName;
	private View mIncomingActions;
	private View mMissedActions;
	private PushCallInfoContentListener mListener;
	/**
	 * Filled by setNotificationContentFromIntent; null until then or when the extra is missing,
	 * and handed to the listener unchanged.
	 */
	private String mAddress;
	private String mMessageDisplayName;
	/**
	 * Passed only with an answer; the missed-call buttons never use it.
	 */
	private String mReplacesHeader;

	public interface PushCallInfoContentListener {
		void onIncomingCallAnswer(String address, String displayName, String replacesHeader);
		void onIncomingCallReject();
		void onMissedCallCall(String address, String displayName);
		void onMissedCallVideo(String address, String displayName);
		void onMissedCallSMS(String address, String displayName);
	}

	public PushCallInfoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Views are looked up once here, after the base constructor has inflated the layout, so
		// they exist before any intent is set.
		mDisplayName = (TextView) findViewById(R.id.push_call_info_display_name);
		mIncomingActions = findViewById(R.id.push_call_info_incoming_actions);
		mMissedActions = findViewById(R.id.push_call_info_missed_actions);
		findViewById(R.id.push_call_info_answer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onIncomingCallAnswer(mAddress, mMessageDisplayName, mReplacesHeader);
			}
		});
		findViewById(R.id.push_call_info_reject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onIncomingCallReject();
			}
		});
		findViewById(R.id.push_call_info_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onMissedCallCall(mAddress, mMessageDisplayName);
			}
		});
		findViewById(R.id.push_call_info_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onMissedCallVideo(mAddress, mMessageDisplayName);
			}
		});
		findViewById(R.id.push_call_info_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onMissedCallSMS(mAddress, mMessageDisplayName);
			}
		});
	}

	public void setListener(PushCallInfoContentListener listener) {
		mListener = listener;
	}

	/**
	 * Rings for an incoming call, plays the notification sound for a missed one; neither when the
	 * pop-up is only being recreated.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		mAddress = intent.getStringExtra("cl");
		mMessageDisplayName = intent.getStringExtra("cdn");
		mReplacesHeader = intent.getStringExtra("replaces");
		mDisplayName.setText(VippieApplication.getDisplayName(mMessageDisplayName));
		// Any key but the incoming one, a missing key included, counts as missed, so exactly one
		// of the two action groups is visible.
		boolean incoming = VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(intent.getStringExtra("key"));
		mIncomingActions.setVisibility(incoming ? View.VISIBLE : View.GONE);
		mMissedActions.setVisibility(incoming ? View.GONE : View.VISIBLE);
		// Defaults to true, so only an intent that sets the extra to false stays silent.
		if (intent.getBooleanExtra(PushNotificationActivity.PLAY_SOUND_NOTIFICATION, true)) {
			if (incoming) {
				// This view starts the ringing but has no call that stops it.
				VippieApplication.getSipManager().getAudioManager().startRinging(null);
			} else {
				VippieApplication.getSipManager().getAudioManager().playNotification();
			}
		}
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_call_info_content;
	}
}
