/*
 * Shows one dialog-style screen for a push notification and picks the content view to show (call
 * info, message, voicemail, social, payment or feedback) from the integer extra
 * "push_notification_type". Each intent, whether delivered by onCreate or onNewIntent, hides all
 * content views and stops ringing and knocking. For every type except feedback it also wakes the
 * device, disables the keyguard and arms a 30-second timeout that finishes the screen and relocks
 * it. Listener inner classes turn button presses in the content views into calls, message sends or
 * launches of other screens, and most then finish the activity. finishPushNotificationActivity,
 * onDestroy and the timeout share mWakeLock, mKeyguardLock and mEnableKeyguardAfterFinish.
 * Together these decide whether the lock screen returns at once or after the timeout, and whether
 * the SIP manager is restarted or the app exits.
 */
package com.dalromex.fonup.push;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.FeedbackActivity;
import com.dalromex.fonup.features.recharge.RechargeActivity;
import com.dalromex.fonup.features.voicemail.MainVoicemailActivity;
import com.dalromex.fonup.messages.AddressHandleDispatcher;
import com.dalromex.fonup.messages.IAddressHandler;
import com.dalromex.fonup.messages.MessageBodyEscapingHelper;
import com.dalromex.fonup.messages.MessageRepositoryHelper;
import com.dalromex.fonup.messages.MessagesActivity;
import com.dalromex.fonup.push.widget.PushCallInfoContent;
import com.dalromex.fonup.push.widget.PushFeedbackContent;
import com.dalromex.fonup.push.widget.PushMessageContent;
import com.dalromex.fonup.push.widget.PushPaymentRequiredContent;
import com.dalromex.fonup.push.widget.PushSocialContent;
import com.dalromex.fonup.push.widget.PushVoiceMailContent;
import com.dalromex.fonup.util.NotificationHelper;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Calendar;

public class PushNotificationActivity extends VippieActivity {

	/**
	 * Public intent extra key. When the activity is recreated, onCreate sets it from
	 * SAVED_FIRST_SHOWN, so a recreated screen carries false here.
	 */
	public final static String PLAY_SOUND_NOTIFICATION = "play_notification";
	/**
	 * Bundle key. onSaveInstanceState always stores false under it, and onCreate reads it only
	 * when saved state exists.
	 */
	private final static String SAVED_FIRST_SHOWN = "first_shown";
	/**
	 * Null means the keyguard is not disabled by this screen; enableKeyguard and disableKeyguard
	 * test it.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * Null means no wake lock is held; enableWakeLock and disableWakeLock test it, so a lock is
	 * never acquired twice.
	 */
	private PowerManager.WakeLock mWakeLock;

	private PushMessageContent mMessageContent;
	private PushCallInfoContent mCallInfoContent;
	private PushVoiceMailContent mVoiceMailContent;
	private PushSocialContent mSocialContent;
	private PushPaymentRequiredContent mPaymentContent;
	private PushFeedbackContent mFeedbackContent;

	private Context mContext;
	private ImageView mCloseButton;
	private TextView mCallActionText;

	/**
	 * The close button passes this value as closeVippieService to finishPushNotificationActivity.
	 */
	private boolean isStartedFromPush;

	/**
	 * Written by every finishPushNotificationActivity call and read in onDestroy. The default of
	 * true means a plain finish() re-enables the keyguard at destroy.
	 */
	private boolean mEnableKeyguardAfterFinish = true;

	/**
	 * A single instance serves all reply sends from the message content.
	 */
	private final MessageSendHandler mMessageSendHandler = new MessageSendHandler();

	private static final int HANDLER_MESSAGE_SCREEN_TIMEOUT = 1;
	/**
	 * 30 * 1000 = 30000 ms between an intent arriving and the automatic finish and relock.
	 */
	private static final long SCREEN_TIMEOUT = 30 * 1000;

	/**
	 * Hands an address to AddressHandleDispatcher, which calls back one of the handle methods. The
	 * text to send is not passed to those callbacks, so it is parked in mMessage.
	 */
	private class MessageSendHandler implements IAddressHandler {

		private String mMessage;
		private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

		/**
		 * mMessage must be set before dispatch, because the callbacks read it. The method is
		 * synchronized so two callers cannot swap texts in between.
		 */
		public synchronized void sendMessage(final String inreceiver, final String inmessage) {
			mMessage = inmessage;
			mAddressHandleDispatcher.dispatch(inreceiver, this);
		}

		@Override
		public void handleAsSipAddress(final String inaddress) {
			// The message is stored in the repository as outgoing, with a fresh confirmation id,
			// before any send. A null result from the repository means nothing is sent.
			final SipUri uri = SipUri.parse(inaddress);
			final com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(uri.getDisplayName(), mMessage, uri.getUser(), 0, false,
					com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

			if (message != null) {
				Log.v(String.format("Sending message to: %s, but added by %s", inaddress, uri.getDisplayName()));

				boolean result = false;
				try {
					// The wire body is the confirmation id prefix followed by the escaped text. A
					// failed send, or an exception, marks the repository entry as not sent.
					result = PushNotificationActivity.this.sendMessage(uri, message.getVippieConfirmationId() + MessageBodyEscapingHelper.escape(mMessage), message.getConfirmationId());
					Log.v(String.format("SIP message sent: %b", result));
					if (result) {
						// On success only the message notification is cleared; the repository
						// entry is left for the messages manager to confirm.
						NotificationHelper.clearMessageNotification(getApplicationContext());
					} else {
						handleMessageSentError(message);
					}
				} catch (final Exception e) {
					Log.w("Error while sending message: " + e);
					handleMessageSentError(message);
				}

			}
		}


		private void handleMessageSentError(final com.jalvatra.messages.Message inmessage) {
			// Marks the stored entry as not sent, keyed by its address and confirmation id.
			VippieApplication.getMessagesRepository().confirmMesssageSent(inmessage.getAddress(), inmessage.getConfirmationId(), false);
		}

		@Override
		public void handleAsXmppAddress(final String inaddress) {

		}

		@Override
		public void handleUnresolvedAddress(final String inaddress) {
			Log.e("MessagesActivity - unresolved address: " + inaddress);
		}

	}


	/**
	 * After a positive or negative choice, a redirect is queued 4 seconds ahead and the close
	 * button is rebound. Pressing close before then cancels the delay and redirects at once.
	 */
	private class PushFeedbackContentListenerImpl implements PushFeedbackContent.PushFeedbackContentListener {


		@Override
		public void redirectionToMarket() {
			Log.d("Redirection to Market");

			final String appPackageName = VippieApplication.getVippiePackageName();
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + appPackageName));
			PushNotificationActivity.this.startActivity(i);
		}

		@Override
		public void redirectionToFeedback() {
			Log.d("Redirection to FeedbackActivity");
			PushNotificationActivity.this.startActivity(new Intent(PushNotificationActivity.this.mContext, FeedbackActivity.class));
		}

		/**
		 * Dispatches on arg1: 1 opens the market and 2 opens the feedback screen. Both finish with
		 * closeVippieService true. Both queued messages use what 1, so removeMessages(1) cancels
		 * either.
		 */
		private Handler redirectionHandler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				switch (msg.arg1) {
				case 1:
					redirectionToMarket();
					finishPushNotificationActivity(true);
					break;
				case 2:
					redirectionToFeedback();
					finishPushNotificationActivity(true);
					break;

				}


			}
		};

		@Override
		public void onNegativeFeedbackClicked() {
			// Example: a negative choice queues arg1 2 for 4000 ms. If close is not pressed, the
			// handler then opens FeedbackActivity and finishes; pressing close earlier removes the
			// message and does the same immediately.
			final Message m = Message.obtain();
			m.what = 1;
			m.arg1 = 2;
			redirectionHandler.sendMessageDelayed(m, 4000);

			PushNotificationActivity.this.mCloseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					redirectionHandler.removeMessages(1);
					redirectionToFeedback();
					finishPushNotificationActivity(true);


				}
			});

		}

		@Override
		public void onPositiveFeedbackClicked() {

			final Message m = Message.obtain();
			m.what = 1;
			m.arg1 = 1;
			redirectionHandler.sendMessageDelayed(m, 4000);

			PushNotificationActivity.this.mCloseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					redirectionHandler.removeMessages(1);
					redirectionToMarket();
					finishPushNotificationActivity(true);


				}
			});
		}

	}


	/**
	 * Opens recharge and calls plain finish(), so neither the SIP-restart nor the app-exit branch
	 * of finishPushNotificationActivity runs here.
	 */
	private class PushPaymentContentListenerImpl implements PushPaymentRequiredContent.PushPaymentContentListener {


		@Override
		public void onPaymentRequired() {
			PushNotificationActivity.this.startRechargeActivity();
			PushNotificationActivity.this.finish();
		}


	}


	/**
	 * Listen finishes through finishPushNotificationActivity(false). If the SIP manager was
	 * started from push, it is therefore restarted rather than exiting the app. Call and SMS use
	 * plain finish().
	 */
	private class PushVoiceMailContentListenerImpl implements PushVoiceMailContent.PushVoiceMailContentListener {
		@Override
		public void onListenButtonClick(final int messageId, final String adress) {
			PushNotificationActivity.this.startVoiceMailActivity();
			finishPushNotificationActivity(false);
		}

		@Override
		public void onCallButtonClick(final String address, final String displayname) {
			// Media type 1 here matches voice calls elsewhere in this class; 2 is used for video.
			// The URI is recycled once the call request has been handed off.
			final SipUri uri = SipUri.create(address, "", displayname, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, 1);
			uri.recycle();
			PushNotificationActivity.this.finish();
		}

		@Override
		public void onSmsButtonClick(final String address, final String displayname) {
			startMessagesActivity(0, address, displayname);
			PushNotificationActivity.this.finish();
		}
	}

	/**
	 * Also registered as the listener of the social content view in onCreate.
	 */
	private class PushCallInfoContentListenerImpl implements PushCallInfoContent.PushCallInfoContentListener {

		@Override
		public void onIncomingCallAnswer(final String adress, final String messageDisplayName, final String callerReplaceheader) {
			// The answer URI uses the configured SIP server as its host. The caller replace header
			// goes to makeCallToParking, and ringing and knocking are stopped before the screen
			// finishes.
			final String sipServer = VippieApplication.getSettings().getSipServer();
			final SipUri uri = SipUri.create(adress, sipServer, messageDisplayName, "");
			VippieApplication.makeCallToParking(VippieApplication.getContext(), uri, callerReplaceheader);
			VippieApplication.getSipManager().getAudioManager().stopRinging(null);
			VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
			PushNotificationActivity.this.finish();

		}

		@Override
		public void onIncomingCallReject() {
			VippieApplication.getSipManager().getAudioManager().stopRinging(null);
			VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
			PushNotificationActivity.this.finish();

		}

		@Override
		public void onMissedCallCall(final String adress, final String messageDisplayName) {
			final SipUri uri = SipUri.create(adress, "", messageDisplayName, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, 1);
			uri.recycle();
			PushNotificationActivity.this.finish();

		}

		@Override
		public void onMissedCallVideo(final String adress, final String messageDisplayName) {
			final SipUri uri = SipUri.create(adress, "", messageDisplayName, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, 2);
			uri.recycle();
			PushNotificationActivity.this.finish();

		}

		@Override
		public void onMissedCallSMS(final String adress, final String messageDisplayName) {
			PushNotificationActivity.this.startMessagesActivity(0, adress, messageDisplayName);
			finishPushNotificationActivity(false);

		}


	}

	private class PushMessageContentListenerImpl implements PushMessageContent.PushMessageContentListener {

		@Override
		public void onMessageClick(final int messagesType, final String messageDisplayName, final String adress) {
			PushNotificationActivity.this.startMessagesActivity(messagesType, adress, messageDisplayName);
			// The keyguard is left disabled after this finish so the messages screen can open
			// without the lock screen; onDestroy then restarts the timeout, which re-enables it.
			finishPushNotificationActivity(false, false);
		}

		@Override
		public void onMessageSend(final String address, final String messageDisplayName, final String messageText) {
			// The address is expanded to a full URI string with scheme and display name for the
			// dispatcher. The finish passes closeVippieService false, so a push-started SIP
			// manager is restarted instead of exiting.
			final SipUri suri = SipUri.create(address, "", messageDisplayName, "");
			mMessageSendHandler.sendMessage(suri.getUriStringWithSchemeWithDisplayname(), messageText);
			finishPushNotificationActivity(false);
			hideKeyboard();

		}

		@Override
		public void onCallButtonClick(final String address, final String displayname) {
			final SipUri uri = SipUri.create(address, "", displayname, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, 1);
			uri.recycle();
			PushNotificationActivity.this.finish();
		}

		@Override
		public void onVideoButtonClick(final String address, final String displayname) {
			final SipUri uri = SipUri.create(address, "", displayname, "");
			VippieApplication.makeCallFromPushNotification(VippieApplication.getContext(), uri, 2);
			uri.recycle();
			PushNotificationActivity.this.finish();
		}

		@Override
		public void onMessageStarted() {
			// Typing a reply cancels the pending timeout, so the screen does not finish and relock
			// under the user.
			unscheduleScreenTimeout();

		}


	}

	/**
	 * On timeout it finishes the screen unless it is already finishing, then relocks in either
	 * case. When onDestroy scheduled the timeout because mEnableKeyguardAfterFinish was false,
	 * this is the step that restores the keyguard 30 s later.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_SCREEN_TIMEOUT:
				if (!PushNotificationActivity.this.isFinishing()) {
					finish();
				}
				lockScreen();
				break;
			}
		}

	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_dialog);
		mContext = this;

		// The close button's listener reads isStartedFromPush at click time. The feedback listener
		// may later replace it.
		mCloseButton = (ImageView) findViewById(R.id.message_notification_close_btn);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finishPushNotificationActivity(isStartedFromPush);

			}
		});

		// Listeners are attached before onNewIntent runs below, so content filled from the first
		// intent already reports its button presses.
		mMessageContent = (PushMessageContent) findViewById(R.id.push_message_content);
		mMessageContent.setListener(new PushMessageContentListenerImpl());

		mCallInfoContent = (PushCallInfoContent) findViewById(R.id.push_call_info_content);
		mCallInfoContent.setListener(new PushCallInfoContentListenerImpl());

		mVoiceMailContent = (PushVoiceMailContent) findViewById(R.id.push_voicemail_content);
		mVoiceMailContent.setListener(new PushVoiceMailContentListenerImpl());

		mSocialContent = (PushSocialContent) findViewById(R.id.push_social_content);
		mSocialContent.setListener(new PushCallInfoContentListenerImpl());

		mPaymentContent = (PushPaymentRequiredContent) findViewById(R.id.push_payment_content);
		mPaymentContent.setListener(new PushPaymentContentListenerImpl());

		mFeedbackContent = (PushFeedbackContent) findViewById(R.id.push_feedback_content);
		mFeedbackContent.setListener(new PushFeedbackContentListenerImpl());

		mCallActionText = (TextView) findViewById(R.id.call_status);

		// On re-creation the saved flag, which is false once saved, is copied into the original
		// intent before it is processed again.
		final Intent i = getIntent();
		if (savedInstanceState != null) {
			final boolean firstShow = savedInstanceState.getBoolean(SAVED_FIRST_SHOWN, true);
			i.putExtra(PLAY_SOUND_NOTIFICATION, firstShow);
		}
		onNewIntent(i);

	}


	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_FIRST_SHOWN, false);
	}

	protected void unscheduleScreenTimeout() {
		mHandler.removeMessages(HANDLER_MESSAGE_SCREEN_TIMEOUT);

	}

	protected void scheduleScreenTimeout() {
		// A timeout still pending from an earlier intent is replaced, not added to.
		unscheduleScreenTimeout();
		final Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_SCREEN_TIMEOUT);
		mHandler.sendMessageDelayed(msg, SCREEN_TIMEOUT);

	}

	/**
	 * unlockScreen and lockScreen mirror each other: the wake lock plus disabled keyguard, then
	 * their release and restoration.
	 */
	protected void unlockScreen() {
		enableWakeLock();
		disableKeyguard();
	}

	protected void lockScreen() {
		disableWakeLock();
		enableKeyguard();
	}

	/**
	 * Finish activity. On that finish, service should be disconnected.
	 * @param closeVippieService true for close Vippie service
	 */
	protected void finishPushNotificationActivity(final boolean closeVippieService) {
		finishPushNotificationActivity(closeVippieService, true);
	}

	/**
	 * Stores the keyguard choice for onDestroy, stops ringing and finishes. Only when the SIP
	 * manager was started from push does more happen: the app exits if closeVippieService is true
	 * and the app is not running, and otherwise the SIP manager is restarted. Example: close after
	 * a push intent with the app not running calls exitApp; with the app running it calls
	 * restartSipManager.
	 */
	protected void finishPushNotificationActivity(final boolean closeVippieService, final boolean enableKeyguardAfterFinish) {
		Log.d("PushNotificationActivity finishPushNotificationActivity closeService: " + closeVippieService + " enable keyguard after finish " + enableKeyguardAfterFinish);
		mEnableKeyguardAfterFinish = enableKeyguardAfterFinish;
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		finish();

		// finish() only requests destruction, so these checks still run in the same call.
		final boolean isAppRunning = VippieApplication.isApplicationRunning();
		final boolean startedFromPush = VippieApplication.getSipManager().isStartedFromPushNotification();

		Log.d(String.format("PushNotificationActivity finishPushNotificationActivity isAppRunning:%b startedFromPush:%b", isAppRunning, startedFromPush));

		if (startedFromPush) {
			if (closeVippieService && !isAppRunning) {
				VippieApplication.exitApp();
			} else {
				VippieApplication.restartSipManager();
			}
		}


	}


	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// A missing extra defaults to type 1, the message layout.
		final int notificationType = intent.getIntExtra("push_notification_type", 1);

		// keep the screen on and unlocked for every type except feedback
		if(notificationType != 5) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			unlockScreen();
			scheduleScreenTimeout();
		}

		final String action = intent.getAction();

		// A null action clears the flag and "ACTION_PUSH_NOTIFICATION_INTENT" sets it; any other
		// action keeps the earlier value, which starts as false.
		if (action == null) {

			isStartedFromPush = false;

		} else if (action.equals("ACTION_PUSH_NOTIFICATION_INTENT")) {
			isStartedFromPush = true;
		}

		// Hiding first leaves exactly one content view visible for types 0 to 5. Any other type
		// leaves all of them hidden and the title text unchanged.
		hideAllContents();

		switch (notificationType) {
		case 0: // call info

			mCallInfoContent.setNotificationContentFromIntent(intent);
			mCallInfoContent.setVisibility(View.VISIBLE);

			setupCallInfoTitle(intent);
			break;

		case 1: // message

			mMessageContent.setNotificationContentFromIntent(intent);
			mMessageContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_sms));

			break;

		case 2: // voicemail

			mVoiceMailContent.setNotificationContentFromIntent(intent);
			mVoiceMailContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_voicemail));
			break;

		case 3: // social

			mSocialContent.setNotificationContentFromIntent(intent);
			mSocialContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_social));
			break;

		case 4: // payment

			mPaymentContent.setNotificationContentFromIntent(intent);
			mPaymentContent.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_payment));
			break;

		case 5: // feedback

			mFeedbackContent.setNotificationContentFromIntent(intent);
			mFeedbackContent.setVisibility(View.VISIBLE);

			// The feedback title is the string resource formatted with the app name as its
			// argument.
			final String title = String.format((mContext.getString(R.string.push_notyfication_feedback)), mContext.getString(R.string.app_name));
			mCallActionText.setText(title);
			break;
		}


	}

	private void setupCallInfoTitle(final Intent intent) {
		// The "key" extra chooses the title: values that isIncomingCallInfo accepts show the
		// incoming title, and all others show the missed title.
		final String loc_key = intent.getStringExtra("key");

		if (VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(loc_key)) {
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_incoming));
		} else {
			mCallActionText.setText(mContext.getString(R.string.push_notyfication_missed));
		}


	}


	private void hideAllContents() {
		mMessageContent.setVisibility(View.GONE);
		mCallInfoContent.setVisibility(View.GONE);
		mVoiceMailContent.setVisibility(View.GONE);
		mSocialContent.setVisibility(View.GONE);
		mPaymentContent.setVisibility(View.GONE);
		mFeedbackContent.setVisibility(View.GONE);
		// cancel all active vibrations and sounds
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The wake lock is always released. The keyguard is re-enabled unless the last finish asked
	 * otherwise, in which case the timeout re-enables it 30 s later.
	 */
	@Override
	protected void onDestroy() {
		disableWakeLock();
		if (mEnableKeyguardAfterFinish) {
			enableKeyguard();
		} else {
			scheduleScreenTimeout();
		}
		super.onDestroy();
		// Ringing and knocking are stopped once more after destruction, in addition to the stop
		// done on each new intent.
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
	}

	protected void enableWakeLock() {
		if (mWakeLock == null) {
			Log.d("Calling: acquiring WakeLock");
			try {
				final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on as the
				// lock is acquired. Failures are only logged, so the screen may stay off.
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Vippie");
				mWakeLock.acquire();
				Log.i("Calling: acquired WakeLock");
			} catch (final Exception e) {
				Log.w("Calling: error acquiring WakeLock: " + e);
			}
		}
	}


	protected void disableWakeLock() {

		if (mWakeLock != null) {
			Log.d("Calling: Releasing WakeLock");
			try {
				mWakeLock.release();
				Log.i("Calling: Released WakeLock");
			} catch (final Exception e) {
				Log.w("Calling: error releasing WakeLock: " + e);
			}
			// Cleared even when release threw, so the next enableWakeLock creates a fresh lock.
			mWakeLock = null;
		}
	}

	protected void enableKeyguard() {
		try {
			if (mKeyguardLock != null) {
				// The field is set to null after re-enabling, so repeated calls re-enable at most
				// once. Exceptions here are swallowed.
				mKeyguardLock.reenableKeyguard();
				mKeyguardLock = null;
			}
		} catch (final Exception e) {
		}
	}

	protected void disableKeyguard() {
		try {
			final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

			// A lock still held from an earlier intent is kept, so that enableKeyguard re-enables it.
			if (mKeyguardLock == null) {
				mKeyguardLock = keyguardManager.newKeyguardLock("Vippie");
			}

			mKeyguardLock.disableKeyguard();

		} catch (final Exception e) {
		}
	}


	public void startVoiceMailActivity() {

		final Intent intent = new Intent(VippieApplication.getContext(), MainVoicemailActivity.class);

		// Opens the voicemail screen with the "type" extra set to 0.
		intent.putExtra("type", 0);
		startActivity(intent);

	}

	public void startRechargeActivity() {
		final Intent intent = new Intent(getApplicationContext(), RechargeActivity.class);
		startActivity(intent);
	}

	/**
	 * Clears the message notification first. CLEAR_TOP brings an existing MessagesActivity forward
	 * instead of stacking another. EXTRA_ADDRESS receives the display name and EXTRA_LOGIN
	 * receives the address.
	 */
	public void startMessagesActivity(final int messagesType, final String adress, final String messageDisplayName) {
		NotificationHelper.clearMessageNotification(VippieApplication.getContext());
		Intent intent;
		intent = new Intent(VippieApplication.getContext(), MessagesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MESSAGES_TYPE", messagesType);

		intent.putExtra("EXTRA_ADDRESS", messageDisplayName);
		intent.putExtra("EXTRA_LOGIN", adress);
		startActivity(intent);
	}


	/**
	 * Returns false without sending when the body is null or only whitespace. Otherwise the
	 * receiver goes through changeToVippieCall and getProperDestinationHost, and the result of the
	 * messages manager's send, tagged with confirmationId, is returned.
	 */
	private boolean sendMessage(final SipUri receiver, final String message, final String confirmationId) {
		boolean result;
		if (message == null || message.trim().equals("")) {
			result = false;
		} else {

			SipUri uri = VippieApplication.changeToVippieCall(receiver);

			uri = VippieApplication.getProperDestinationHost(uri);
			ISipMessagesManager.Message msg;
			// With message type setting 1, the body is wrapped as CPIM with the current time and a
			// from-URI built from the SIP profile, or null when there is no profile. Any other
			// setting sends text/plain.
			if (VippieApplication.getSettings().getMessageType() == 1) { // add CPIM
				Log.d("Send message format: Message/CPIM");
				SipUri cpimFromUri = null;
				final SipProfile profile = VippieApplication.getSipManager().getSipProfile();
				if (profile != null) {
					cpimFromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
				}
				msg = new MessageCPIM().generate(uri, cpimFromUri, Calendar.getInstance().getTime(), message);
			} else {
				Log.d("Send message format: Text/Plain");
				msg = new ISipMessagesManager.Message("text/plain", uri, null, message);
			}
			result = VippieApplication.getSipManager().getMassagesManager().sendMessage(msg, confirmationId);
		}
		return result;
	}


	private String appendAddressHandleDispatcherPrefix(final String address) {
		return AddressHandleDispatcher.appendPrefixIfNeeded("sip", address);
	}
}
