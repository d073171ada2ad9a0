/*
 * Shows a voicemail push notification for one caller, with listen, call and SMS buttons.
 * onFinishInflate looks up the avatar, the name view and the buttons, and wires each button to a
 * PushVoiceMailContentListener. setNotificationContentFromIntent fills in the address and display
 * name those buttons report, shows the resolved name, plays the notification sound and sets the
 * avatar. The listener must be set before a tap, and onDetachedFromWindow clears the view
 * references and the listener.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;

public class PushVoiceMailContent extends PushNotificationContent {

	private ImageView mAvatar;
	private TextView mDisplayNameTextView;
	private TextView mVoiceMailInfoTextView;
	private ImageButton mListenButton;
	private ImageButton mCall;
	private ImageButton mSms;
	private String mAddress;
	private PushVoiceMailContentListener mListener;
	private String mMessageDisplayName;
	


	private Context mContext;


	public PushVoiceMailContent(Context context) {
		super(context);
		this.mContext=context;
	}



	public PushVoiceMailContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
	}



	public PushVoiceMailContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext=context;
	}



	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAvatar = null;
		mDisplayNameTextView = null;
		mDisplayNameTextView = null;
		mVoiceMailInfoTextView = null;
		mListenButton = null;
		mCall = null;
		mSms = null;
		mListener = null;
	}



	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatar = (ImageView)findViewById(R.id.call_avatar);
		mDisplayNameTextView = (TextView)findViewById(R.id.push_voicemail_display_name);
		
		
		mListenButton = (ImageButton)findViewById(R.id.push_voicemail_listen_btn);
		if(mListenButton != null) {
			mListenButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Always reports message id 0 together with the caller address, not an id
					// taken from the intent.
					mListener.onListenButtonClick(0,mAddress);
				}
			});
		}
		mCall = (ImageButton)findViewById(R.id.push_voicemail_freecall);
		if(mCall != null) {
			mCall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onCallButtonClick(mAddress,mMessageDisplayName);
				}
			});		
		}
		
		mSms = (ImageButton)findViewById(R.id.push_voicemail_freesms);
		if(mSms != null) {
			mSms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onSmsButtonClick(mAddress,mMessageDisplayName);
				}
			});
		}
		
	}

	public void setListener(PushVoiceMailContentListener listener) {
		mListener = listener;	
	}


	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		// The cl and cdn extras are kept in fields that the button callbacks read at click time.
		mAddress = intent.getStringExtra("cl");
		 mMessageDisplayName = intent.getStringExtra("cdn");
		String contactName = VippieApplication.getDisplayName(mMessageDisplayName);
		
		mDisplayNameTextView.setText(contactName);
		VippieApplication.getSipManager().getAudioManager().playNotification();
		// The avatar is chosen from the raw cdn value, not from the resolved contact name shown in
		// the text view.
		setAvatar(mAvatar,mMessageDisplayName);
	}



	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_voicemail_content;
	}
	
	
	/**
	 * Callbacks for the three buttons; address and display come from the last intent applied and
	 * are null before one has been.
	 */
	public interface PushVoiceMailContentListener {
		public void onListenButtonClick(int messageId,String address);
		public void onCallButtonClick(String address,String display);
		public void onSmsButtonClick(String address,String display);
	}
}
