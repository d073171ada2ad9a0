/*
 * Shows a push notification about a contact on another platform, with audio call, video call and
 * SMS buttons for that contact. onFinishInflate looks up the views, fills the body text and wires
 * each button to the shared listener. setNotificationContentFromIntent then stores the address and
 * display name those buttons pass on, shows the name with a platform icon and plays the
 * notification sound. The listener must be set through setListener before a button is tapped. The
 * address and name come from the last intent applied, so they stay null until one has been, and
 * onDetachedFromWindow drops the view references and the listener.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.push.VippiePushNotification;

public class PushSocialContent extends PushNotificationContent{

	private TextView mDisplayNameTextView;
	private TextView mSocialBodyTextView;
	private LinearLayout mVippieActionsView;
	private ImageButton mAudioCallButton;
	private ImageButton mVideoCallButton;
	private ImageButton mSendSmsButton;

	private String mAddress;

	/**
	 * Reuses the callbacks of PushCallInfoContent, so the three buttons here report through
	 * onMissedCallCall, onMissedCallVideo and onMissedCallSMS.
	 */
	private PushCallInfoContent.PushCallInfoContentListener mListener;
	private String mMessageDisplayName;

	private Context mContext;

	public PushSocialContent(Context context) {
		super(context);
		this.mContext=context;
	}

	public PushSocialContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
	}

	public PushSocialContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext=context;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDisplayNameTextView = null;
		mSocialBodyTextView = null;
		mVippieActionsView = null;
		mAudioCallButton = null;
		mVideoCallButton = null;
		mSendSmsButton = null;
		mListener = null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDisplayNameTextView = (TextView)findViewById(R.id.push_call_info_display_name);
		mSocialBodyTextView = (TextView)findViewById(R.id.push_social_info_text);
		if(mSocialBodyTextView != null) {
			// The body string resource is used as a format pattern, with the app name as its one
			// argument.
			String msg = String.format(mContext.getString(R.string.push_notification_social_text),mContext.getString(R.string.app_name));
			mSocialBodyTextView.setText(msg);	
		}
		mVippieActionsView = (LinearLayout)findViewById(R.id.push_social_info_actions);
		mAudioCallButton = (ImageButton)findViewById(R.id.push_social_vippie_call);
		if(mAudioCallButton != null ) {
			mAudioCallButton.setOnClickListener(new  View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads mAddress and mMessageDisplayName at click time, so the values come
					// from the latest intent applied, not from inflation.
					mListener.onMissedCallCall(mAddress,mMessageDisplayName);
				}
			});
		}
		mVideoCallButton = (ImageButton)findViewById(R.id.push_social_vippie_video_call);
		if(mVideoCallButton != null) {
			mVideoCallButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onMissedCallVideo(mAddress,mMessageDisplayName);
				}
			});
		}

		mSendSmsButton = (ImageButton)findViewById(R.id.push_social_vippie_freesms);
		if(mSendSmsButton != null ) {
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onMissedCallSMS(mAddress,mMessageDisplayName);
				}
			});
		}
	}

	public void setListener(PushCallInfoContent.PushCallInfoContentListener listener) {
		mListener=listener;

	}



	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		 // Keeps the cl and cdn extras in fields that the button callbacks read later.
		 mAddress = intent.getStringExtra("cl");
		 mMessageDisplayName = intent.getStringExtra("cdn");
		 // Only the shown text goes through VippieApplication.getDisplayName; the buttons still
		 // pass the raw cdn value.
		 String contactName = VippieApplication.getDisplayName(mMessageDisplayName);
		 mDisplayNameTextView.setText(contactName);
		 String platform = intent.getStringExtra("os");
		 // The os extra becomes a platform id whose icon is set as the right-hand drawable; the
		 // other positions are 0, which means no drawable there.
		 mDisplayNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,getImageForPlatform(VippiePushNotification.SocialPushNotification.getPlatrofmFromKey(platform)), 0);
		 VippieApplication.getSipManager().getAudioManager().playNotification();
	}

	/**
	 * Maps platform ids 0 to 4 to their icons, so id 2 gives platform_bb; any other id falls
	 * through the switch and returns 0, so no icon is drawn.
	 */
	private int getImageForPlatform(int platformId) {
		int resId = 0;
		switch (platformId) {
			case 0:
				resId = R.drawable.platform_android;
				break;
			case 1:
				resId = R.drawable.platform_iphone;
				break;
			case 2:
				resId = R.drawable.platform_bb;
				break;
			case 3:
				resId = R.drawable.platform_symbian;
				break;
			case 4:
				resId = R.drawable.platform_pc;
				break;
		}
		return resId;
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_social_content;
	}


	
}
