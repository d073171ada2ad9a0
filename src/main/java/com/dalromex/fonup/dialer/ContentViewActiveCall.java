/*
 * Runs the screen shown during a call: on first show it inflates the call layout from a ViewStub,
 * and each time the view is shown or the calls list changes it refreshes the calls strip, caller
 * name, avatar, timer and button states from the active call. Buttons hand their work to the SIP
 * calls manager and audio manager, and most of them are rebound on every refresh so that they act
 * on the call from the latest update. A Handler hides the overlay controls three seconds after a
 * tap on the video; the dialpad and the options popup cancel that hiding while they are open. The
 * options popup offers add call, transfer, dialpad, camera switch, record and conference actions.
 * Transfer picks a contact through an activity started for result, and onActivityResult completes
 * it.
 */
package com.dalromex.fonup.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.ContactAvatarRetriever;
import com.dalromex.fonup.contacts.ContactsActivity;
import com.dalromex.fonup.contacts.ContactsActivityPopup;
import com.dalromex.fonup.dialer.widget.Dialpad;
import com.dalromex.fonup.dialer.widget.IncomingCallOperations;
import com.dalromex.fonup.dialer.widget.VideoContent;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.messages.MessagesActivityAttachmentsCalling;
import com.dalromex.fonup.messages.MessagesActivityCalling;
import com.dalromex.fonup.sip.SipCallHelper;
import com.dalromex.fonup.ui.HorizontalListView;
import com.dalromex.fonup.widget.BetterPopupWindow;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ContentViewActiveCall extends ContentView {

    /**
     * Request code for the contact picker started by the popup's add-call option;
     * finishAllSubactivities closes any picker launched with it.
     */
    private static final int REQUEST_CODE_PICK_CONTACT_TO_ADD = 99998;

    /**
     * Request code for the transfer contact picker; onActivityResult matches it to run the
     * transfer, and finishAllSubactivities closes the picker when the view hides or the active
     * call changes.
     */
    private static final int REQUEST_CODE_PICK_CONTACT_TO_TRANSFER = 99999;

    /**
     * Posts delayed messages that show or hide the overlay controls on the main thread, so a hide
     * can be scheduled after a tap and cancelled if the user does something else first.
     */
    private class ActiveCallViewHandler extends Handler {

        /**
         * Only one message kind exists; removeMessages on this code cancels every pending
         * visibility change at once.
         */
        private static final int MSG_SET_VIEWS_VISIBILITY = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_VIEWS_VISIBILITY:
                    // arg1 holds GONE when the target is visible, matching
                    // scheduleViewsVisibilityChange. For example, scheduleHideBottomBar passes
                    // false, so arg1 becomes VISIBLE, this comparison is false, and the controls
                    // are hidden.
                    ContentViewActiveCall.this.setViewsVisible(msg.arg1 == View.GONE);
                    break;
            }
        }

        /**
         * The visible flag is stored in arg1 as GONE for true and VISIBLE for false, and
         * handleMessage decodes it with the same mapping. Pending messages are not removed here,
         * so callers cancel earlier ones first when only one change should remain.
         */
        public void scheduleViewsVisibilityChange(boolean visible, long delayInMillis) {
            sendMessageDelayed(obtainMessage(ActiveCallViewHandler.MSG_SET_VIEWS_VISIBILITY, visible ? View.GONE : View.VISIBLE, 0), delayInMillis);
        }

        /**
         * Clears any pending show or hide so that controls the user is working with stay as they
         * are.
         */
        public void unscheduleViewsVisibilityChange() {
            removeMessages(ActiveCallViewHandler.MSG_SET_VIEWS_VISIBILITY);
        }

    }

    /**
     * Given to the avatar retriever with the display name captured when loading began. It reports
     * whether the current active call still has that name.
     */
    private class UriValidator implements ContactAvatarRetriever.IUriValidator {

        private String mUri;

        public UriValidator(String uri) {
            mUri = uri;
        }

        /**
         * The argument is ignored. The answer comes only from the active call's display name
         * compared with mUri, and it is false when there is no active call, so an avatar for a
         * call the user has switched away from is rejected.
         */
        @Override
        public boolean isUriValid(String uri) {
            boolean isUriValid = false;
            ISipCall activeCall = getActiveCall();
            if (activeCall != null) {
                String curUri = activeCall.getUri().getDisplayName();
                isUriValid = mUri.equals(curUri);
            }
            return isUriValid;
        }

    }

    /**
     * Shared by the auto-hide logic, the calls adapter and the avatar retriever, all of which get
     * it as their Handler.
     */
    private ActiveCallViewHandler mHandler = new ActiveCallViewHandler();
    
    private DialpadListener mDialpadListener = new DialpadListener();

    /**
     * Receives the full call list and the active call in update() before notifyDataSetChanged
     * redraws the top strip.
     */
    private ContentViewActiveCallCallsAdapter mCallsAdapter;

    private AdapterView.OnItemClickListener mCallClickListener = new CallClickListener();

    private HorizontalListView mCallsList;
    private View mActiveCallInfoPanel;
    private ImageView mActiveCallAvatar;
    private RelativeLayout mActiveCallAvatarContainer;
    private TextView mActiveCallUriTextView;
    private Chronometer mActiveCallTime;
    private View mCallOperationsPanel;
    private ImageButton mToggleSpeakerButton;
    private ImageButton mToggleMicButton;
    private ImageButton mHoldCallButton;
    private ImageButton mChatButton;
    private ImageButton mSendAttachmentButton;
    private ImageButton mEnableVideoButton;
    private ImageButton mMoreButton;
    private View mBottomBar;
    private VideoContent mVideoContent;
    private ImageView mBackground;
    private ImageButton mEndCallButton;

    private ImageButton mAcceptCallButton;
    private ImageButton mAcceptVideoCallButton;
    private IncomingCallOperations mIncomingCallOperations;

    private ActiveCallOptionsPopupWindow mMorePopup;

    private Activity mActivity;

    private ContactAvatarRetriever mAvatarRetriever;

    /**
     * Set once init() has inflated the layout and looked up the views. Methods that touch views
     * check it through inited() so they do nothing before the first show.
     */
    private boolean mInited;

    private ISipCallsManager mCallsManager;

    private ISipAudioManager mAudioManager;

    private boolean mStartedInScreenLock;

    /**
     * Only stores collaborators and builds the adapter; no view work happens here, because the
     * layout is inflated later in init().
     */
    public ContentViewActiveCall(Activity activity, ISipCallsManager callsManager, ISipAudioManager audioManager, ContactAvatarRetriever contactAvatarRetriever) {
        mActivity = activity;
        mAvatarRetriever = contactAvatarRetriever;
        mCallsAdapter = new ContentViewActiveCallCallsAdapter(activity, callsManager, audioManager, contactAvatarRetriever, mActivity, mHandler);
        mCallsManager = callsManager;
        mAudioManager = audioManager;
    }

    private Dialpad mDialpad;

    /**
     * Acts only when the view is not already visible, so repeated calls do not re-inflate or
     * re-animate. init() must come before update() because update() uses the looked-up views.
     */
    public void onShow() {
        if (!isVisible()) {
            Log.d("ContentViewActiveCall onShow");
            super.onShow();
            init();
            update();
            showViews(true);
        }
    }

    /**
     * Resets the overlay to a known state: it cancels any pending hide and shows the controls and
     * background, then adjusts for video and incoming calls. The slide-in animation runs only on a
     * real show without video, not on every calls update.
     */
    private void showViews(boolean isOnShow) {
        Log.v("ContentViewActiveCall updateVisibleViews onShow:" + isOnShow);
        mHandler.unscheduleViewsVisibilityChange();
        setViewsVisible(true);
        setBackgroundVisible(true);
        boolean isVideoEnabled = isVideoEnabledForActiveCall();
        // When the active call has video, this hides the overlay controls again right after they
        // were shown, so a video call opens full screen until the user taps the video.
        setVideoContentVisible(isVideoEnabled, false);
        // Video calls switch the speaker on if it is off and refresh the icon. An audio call
        // leaves the speaker setting unchanged.
        if (isVideoEnabled && !mAudioManager.isSpeakerEnable()) {
            mAudioManager.setSpeakerEnable(true);
            updateSpeakerButton();
        }
        ISipCall activeCall = getActiveCall();
        if (activeCall != null) {
            showAnswerCallButtonsIfIncomingCall(activeCall);
        }
        if (isOnShow && !isVideoEnabled) {
            startShowAnimation();
        }
    }

    /**
     * True only when the active call is confirmed and has video active. With no active call the
     * result is false, so the video surface is hidden.
     */
    private boolean isVideoEnabledForActiveCall() {
        ISipCall activeCall = getActiveCall();
        return activeCall != null ? activeCall.isConfirmed() && activeCall.isVideoActive() : false;
    }

    /**
     * Runs its body once per instance, because mInited is set at the start. A second pass would
     * inflate the ViewStub again, and the stub is no longer in the layout after its first inflate.
     */
    private void init() {
        if (!mInited) {
            mInited = true;
            
            // inflate the active call layout
            ViewStub stub = (ViewStub) mActivity.findViewById(R.id.active_call_stub);
            stub.inflate();

            mCallsList = (HorizontalListView) mActivity.findViewById(R.id.top_calls_list);
            mCallsList.setAdapter(mCallsAdapter);
            mCallsList.setOnItemClickListener(mCallClickListener);

            mActiveCallInfoPanel = mActivity.findViewById(R.id.active_call_info_panel);
            mActiveCallAvatar = (ImageView) mActivity.findViewById(R.id.active_call_avatar);
            mActiveCallAvatarContainer = (RelativeLayout) mActivity.findViewById(R.id.active_call_avatar_container);
            mActiveCallUriTextView = (TextView) mActivity.findViewById(R.id.active_call_uri);
            mActiveCallTime = (Chronometer) mActivity.findViewById(R.id.active_call_time);
            mCallOperationsPanel = mActivity.findViewById(R.id.active_call_operations);
            mToggleSpeakerButton = (ImageButton) mActivity.findViewById(R.id.active_call_toggle_speaker);
            mToggleMicButton = (ImageButton) mActivity.findViewById(R.id.active_call_toggle_mic);
            mHoldCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_toggle_hold);
            mChatButton = (ImageButton) mActivity.findViewById(R.id.active_call_chat);
            mSendAttachmentButton = (ImageButton) mActivity.findViewById(R.id.active_call_attachment);
            mEnableVideoButton = (ImageButton) mActivity.findViewById(R.id.active_call_enable_video);
            mMoreButton = (ImageButton) mActivity.findViewById(R.id.active_call_more);
            mBottomBar = mActivity.findViewById(R.id.active_call_bottom_panel);
            mVideoContent = (VideoContent) mActivity.findViewById(R.id.active_call_video_content);
            mVideoContent.setListener(videoContentListener());

            mBackground = (ImageView) mActivity.findViewById(R.id.active_call_background);

            mEndCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_end);
            mAcceptCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_accept);
            // The accept buttons start INVISIBLE so they keep their layout space.
            // showAnswerCallButtonsIfIncomingCall later shows or removes them.
            mAcceptCallButton.setVisibility(View.INVISIBLE);
            mAcceptVideoCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_accept_video);
            mAcceptVideoCallButton.setVisibility(View.INVISIBLE);

            mIncomingCallOperations = (IncomingCallOperations) mActivity.findViewById(R.id.active_call_screenlock_incoming_call_operations);
            // The incoming-call panel is hidden until an unanswered incoming call is the active
            // call.
            mIncomingCallOperations.setVisibility(View.INVISIBLE);

            // init dialpad
            mDialpad = (Dialpad) mActivity.findViewById(R.id.calling_dialpad);
            // The calling dialpad accepts only digit keys. Each added character is sent as DTMF by
            // DialpadListener instead of building a number to dial.
            mDialpad.setOnlyDigits(true);
            mDialpad.setListener(mDialpadListener);
            mDialpad.setUpCallingDialpad();

        }
    }

    /**
     * A tap on the video brings the controls back and starts a new three-second countdown to hide
     * them, cancelling any earlier pending change first.
     */
    private View.OnClickListener videoContentListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHandler.unscheduleViewsVisibilityChange();
                setViewsVisible(true);
                scheduleHideBottomBar();
            }

        };
    }

    /**
     * Cancels the pending auto-hide so the controls stay up while the dialpad or options popup is
     * open; callers reschedule the hide when those close.
     */
    private void disableHideBottomBar() {
        mHandler.unscheduleViewsVisibilityChange();
    }

    /**
     * For calls whose SIP user part equals one of two fixed values, this hides the attachment,
     * video, more and chat buttons. It runs after the other button updates in update(), so it
     * overrides their visibility.
     */
    private void hideButtonsOnGreetings(ISipCall sipCall) {
        SipUri uri = sipCall.getUri();
        if (uri.getUser().equals("300401") || uri.getUser().startsWith("300400msg")) {
            Log.d("ContentViewActiveCall: recognize call as Greeting or Voicemail");
            mSendAttachmentButton.setVisibility(View.INVISIBLE);
            mEnableVideoButton.setVisibility(View.INVISIBLE);
            mMoreButton.setVisibility(View.INVISIBLE);
            mChatButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebinds every button listener on each refresh. End, accept and the incoming-call panel act
     * on the call passed here, while the toggle handlers look up the active call when they are
     * clicked. Nothing happens before init().
     */
    private void updateActiveCall(final ISipCall call) {
        if (inited()) {

            // end call button
            mEndCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endCall(call);
                }

            });

            // accept call button
            mAcceptCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    acceptCall(call, false);
                }

            });

            // accept call with video button
            mAcceptVideoCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    acceptCall(call, true);
                }

            });

            // call operations listener
            mIncomingCallOperations.setCallOperationSelectListener(new IncomingCallOperations.ICallOperationSelectListener() {

                @Override
                public void onCallOperationSelectListener(View v) {
                    switch (v.getId()) {
                        case R.id.call_operation_answer_audio:
                            acceptCall(call, false);
                            break;
                        case R.id.call_operation_answer_video:
                            acceptCall(call, true);
                            break;
                        case R.id.call_operation_reject:
                            endCall(call);
                            break;
                    }
                }

            });

            // The answer-with-video option and the answering arrows appear only when the remote
            // side requested video.
            final boolean isVideoCall = call.isVideoRequested();
            Log.v("ContentViewActiveCall isVideoCall: " + isVideoCall);

            // Video call only if call support it
            mIncomingCallOperations.setOperationVisible(R.id.call_operation_answer_video, isVideoCall);

            // set visible all call operations
            mIncomingCallOperations.setCallOperationsVisible();
            mIncomingCallOperations.setAnsweringArrowsVisible(isVideoCall);

            // speaker toggle button
            mToggleSpeakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the audio manager's speaker state, then redraws the icon from the new
                    // state instead of from the click.
                    boolean enabled = mAudioManager.isSpeakerEnable();
                    mAudioManager.setSpeakerEnable(!enabled);
                    updateSpeakerButton();
                }
            });

            // microphone toggle button
            mToggleMicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISipCall call = getActiveCall();
                    if (call != null) {
                        // Toggles mute. If the call is currently muted, false is passed and the
                        // call is unmuted; otherwise true is passed and it is muted. The icon is
                        // then redrawn from the audio manager.
                        boolean micEnabled = mAudioManager.isMicrophoneMuted(call.getId()) ? false : true;
                        mAudioManager.setMicrophoneMute(call.getId(), micEnabled);
                        updateMicButton();
                    }
                }
            });

            // hold toggle button
            mHoldCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISipCall call = getActiveCall();
                    if (call != null) {
                        // Requests the opposite of the current local hold state. The hold icon is
                        // not changed here; updateHoldButton redraws it on the next update().
                        boolean held = call.isLocalHeld();
                        try {
                            mCallsManager.setCallHold(call, !held);
                        } catch (Exception e) {
                            Log.w("ContentViewActiveCall error call hold: " + e);
                        }
                    }
                }
            });

            // chat button
            mChatButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = MessagesActivityCalling.createStartIntent(mActivity, getActiveCall().getUri());
                    mActivity.startActivity(intent);
                }

            });

            // send attachment button
            mSendAttachmentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The check uses the call stored by onCallsUpdated. For a GSM call a toast is
                    // shown, with the app name formatted into the message, and no attachment
                    // screen opens.
                    if (!SipCallHelper.isGsmCall(mActiveCall)) {
                        Intent intent = MessagesActivityAttachmentsCalling.createStartIntent(mActivity, getActiveCall().getUri());
                        mActivity.startActivity(intent);
                    } else {
                        String message = String.format(mActivity.getString(R.string.message_not_vippie), mActivity.getString(R.string.app_name));
                        Toast toast = Toast.makeText(mActivity.getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            });

            // enable video button
            mEnableVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        mCallsManager.toggleVideoStream(getActiveCall());
                    } catch (Exception e) {
                        Log.w("ContentViewActiveCall error enabling video: " + e);
                    }
                }

            });

            // more button
            mMoreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only one options popup exists at a time. While it is open the auto-hide is
                    // suspended, and its dismiss listener clears the field and restarts the
                    // countdown, so the next tap creates a new one.
                    if (mMorePopup == null) {
                        disableHideBottomBar();
                        mMorePopup = new ActiveCallOptionsPopupWindow(mMoreButton);
                        mMorePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                mMorePopup = null;
                                scheduleHideBottomBar();
                            }

                        });
                        int x = -mMoreButton.getMeasuredWidth() / 2;
                        int y = -mMoreButton.getMeasuredHeight() / 2;
                        // The popup is offset upward by half the button height. For example, a
                        // measured height of 80 px gives y = -40 with x fixed at 0.
                        mMorePopup.showLikeQuickAction(0, y);
                    }
                }

            });
        }
    }

    /**
     * Failures from the calls manager are logged, not rethrown, so a failed answer leaves the UI
     * as it was until the next calls update.
     */
    private void acceptCall(ISipCall call, boolean assignVideo) {
        try {
            mCallsManager.acceptCall(call, assignVideo);
        } catch (Exception e) {
            String errorFormat = "ContentViewActiveCall error accepting active call (video:%b) - e:%s";
            Log.e(String.format(errorFormat, assignVideo, e));
        }
    }

    /**
     * Failures are logged only. Any change to the screen depends on a later calls update.
     */
    private void endCall(ISipCall call) {
        try {
            mCallsManager.endCall(call);
        } catch (Exception e) {
            Log.w("ContentViewActiveCall error ending active call: " + e);
        }
    }

    private void hideActiveCallOptionsPopup() {
        if (mMorePopup != null) {
            mMorePopup.dismiss();
        }
    }

    private void updateActiveCallOptions() {
        if (mMorePopup != null) {
            mMorePopup.update();
        }
    }

    /**
     * Shows the _off drawable while the speaker is on and the plain drawable while it is off.
     */
    private void updateSpeakerButton() {
        boolean enabled = mAudioManager.isSpeakerEnable();
        int icon = enabled ? R.drawable.button_calling_toggle_speaker_off : R.drawable.button_calling_toggle_speaker;
        mToggleSpeakerButton.setImageResource(icon);
    }

    /**
     * With no active call the mic counts as enabled. A muted call shows the plain mic drawable; an
     * unmuted call shows the _off drawable.
     */
    private void updateMicButton() {
        boolean enabled = true;
        ISipCall call = getActiveCall();
        if (call != null) {
            enabled = mAudioManager.isMicrophoneMuted(call.getId()) ? false : true;
        }
        int icon = enabled ? R.drawable.button_calling_toggle_mic_off : R.drawable.button_calling_toggle_mic;
        mToggleMicButton.setImageResource(icon);
    }

    /**
     * Reads the active call without a null check, so it relies on being called from update(),
     * which returns early when there is no active call.
     */
    private void updateHoldButton() {
        boolean held = getActiveCall().isLocalHeld();
        int icon = held ? R.drawable.button_calling_toggle_hold_off : R.drawable.button_calling_toggle_hold;
        mHoldCallButton.setImageResource(icon);
    }

    /**
     * Chat is shown only for a confirmed, non-conference call; otherwise it is INVISIBLE so the
     * bottom bar keeps its layout.
     */
    private void updateChatButton(ISipCall activeCall) {
        boolean visible = true;
        if (activeCall.isConferenceCall()) {
            visible &= false;
        }
        if (!activeCall.isConfirmed()) {
            visible &= false;
        }
        mChatButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateAttachmentButton(ISipCall activeCall) {
        boolean visible = true;
        if (activeCall.isConferenceCall()) {
            visible &= false;
        }
        if (!activeCall.isConfirmed()) {
            visible &= false;
        }
        mSendAttachmentButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The button appears once the call is confirmed, but it is disabled for conference and GSM
     * calls. Its background shows stop-video while video is active and start-video otherwise.
     */
    private void updateVideoButton(ISipCall activeCall) {
        boolean visible = activeCall.isConfirmed();
        boolean enabled = !activeCall.isConferenceCall() && !SipCallHelper.isGsmCall(activeCall);
        if (activeCall.isVideoActive()) {
            mEnableVideoButton.setBackgroundResource(R.drawable.button_calling_stop_video);
        } else {
            mEnableVideoButton.setBackgroundResource(R.drawable.button_calling_start_video);
        }
        mEnableVideoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mEnableVideoButton.setEnabled(enabled);
    }

    private void updateMoreButton(ISipCall activeCall) {
        boolean visible = activeCall.isConfirmed();
        mMoreButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateMainActionButton(ISipCall activeCall) {
        mEndCallButton.setVisibility(View.VISIBLE);
    }

    /**
     * The answer controls appear only for an incoming call that is neither confirmed nor ended. In
     * every other case the accept buttons and the incoming panel are set GONE, so a call that has
     * been answered or has ended removes them.
     */
    private void showAnswerCallButtonsIfIncomingCall(ISipCall activeCall) {
        boolean isIncomingCall = activeCall.isIncomingCall();
        boolean isConnected = activeCall.isConfirmed();
        boolean isEnded = activeCall.isEnded();
        if (isIncomingCall && !isConnected && !isEnded) {
            // Because showScreenLockAnswerCallButtons returns true, an unanswered incoming call
            // always uses the full incoming-call panel, and the bottom bar, operations panel and
            // end button are removed.
            if (showScreenLockAnswerCallButtons()) {
                mBottomBar.setVisibility(View.GONE);
                mCallOperationsPanel.setVisibility(View.GONE);
                mEndCallButton.setVisibility(View.GONE);
                mIncomingCallOperations.setVisibility(View.VISIBLE);
            } else {
                mAcceptCallButton.setVisibility(View.VISIBLE);
                mAcceptVideoCallButton.setVisibility(View.VISIBLE);
                mAcceptVideoCallButton.setEnabled(activeCall.isVideoRequested());
            }
        } else {
            mAcceptCallButton.setVisibility(View.GONE);
            mAcceptVideoCallButton.setVisibility(View.GONE);
            mIncomingCallOperations.setVisibility(View.GONE);
        }
    }

    /**
     * Selects which incoming-call controls showAnswerCallButtonsIfIncomingCall uses; it always
     * returns true.
     */
    private boolean showScreenLockAnswerCallButtons() {
    	return true;
    }

    private boolean isVideoEnabledForAnyCall() {
        boolean isEnabled = false;
        for (ISipCall call : getCalls()) {
            if (call.isVideoActive()) {
                isEnabled = true;
                break;
            }
        }
        return isEnabled;
    }

    /**
     * The calls strip slides in from the left and the background fades in. The video surface
     * shares the fade only when it is already visible; showViews does not call this for video
     * calls.
     */
    private void startShowAnimation() {
        Animation slideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.enter_from_left);
        mCallsList.startAnimation(slideAnimation);

        Animation fadeAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
        mBackground.startAnimation(fadeAnimation);

        if (mVideoContent.getVisibility() == View.VISIBLE) {
            mVideoContent.startAnimation(fadeAnimation);
        }

        startCenterViewsAnimation();
    }

    /**
     * One Animation instance drives all three center views so they start and move together.
     */
    private void startCenterViewsAnimation() {
        Animation slideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.enter_from_left);
        mActiveCallAvatarContainer.startAnimation(slideAnimation);
        mActiveCallInfoPanel.startAnimation(slideAnimation);
        mCallOperationsPanel.startAnimation(slideAnimation);
    }

    /**
     * Acts only while visible. It hides the overlay and background and closes any contact picker
     * opened from this screen, so no transfer result arrives after the call screen has gone.
     */
    public void onHide() {
        if (isVisible()) {
            Log.d("ContentViewActiveCall onHide");
            super.onHide();
            setViewsVisible(false);
            setBackgroundVisible(false);
            finishAllSubactivities();
        }
    }

    /**
     * Releases the avatar retriever before the base class cleanup and closes any open contact
     * pickers.
     */
    public void onDestroy() {
        mAvatarRetriever.destroy();
        finishAllSubactivities();
        super.onDestroy();
    }

    /**
     * Finishes both picker request codes unconditionally; finishing a request code with no
     * matching activity is harmless for Activity.finishActivity.
     */
    private void finishAllSubactivities() {
        mActivity.finishActivity(REQUEST_CODE_PICK_CONTACT_TO_ADD);
        mActivity.finishActivity(REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);
    }

    /**
     * Controls the whole overlay as a group using GONE, so hidden controls take no space over the
     * video. The background and video surface are handled separately.
     */
    private void setViewsVisible(boolean visible) {
        if (inited()) {
            Log.v("ContentViewActiveCall setViewsVisible: " + visible);
            int visibility = visible ? View.VISIBLE : View.GONE;
            mCallsList.setVisibility(visibility);
            mActiveCallAvatar.setVisibility(visibility);
            mActiveCallAvatarContainer.setVisibility(visibility);
            mActiveCallInfoPanel.setVisibility(visibility);
            mCallOperationsPanel.setVisibility(visibility);
            mEndCallButton.setVisibility(visibility);
            mBottomBar.setVisibility(visibility);
        }
    }

    /**
     * The background uses INVISIBLE rather than GONE, so it keeps its place in the layout while
     * hidden.
     */
    private void setBackgroundVisible(boolean visible) {
        if (inited()) {
            Log.v("ContentViewActiveCall setBackgroundVisible: " + visible);
            mBackground.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private boolean inited() {
        return mInited;
    }

    private ISipCall mActiveCall;

    @Override
    public void onCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
        // Must be computed before mActiveCall is overwritten. A null previous active call also
        // counts as changed, so the first update closes any picker or popup.
        boolean activeCallChanged = !isEqualToCurrentActiveCall(activeCall);
        mActiveCall = activeCall;
        super.onCallsUpdated(calls, activeCall);
        if (isVisible()) {
            String callsLog = Arrays.toString(calls);
            Log.d(String.format("ContentViewActiveCall onCallsUpdated \ncalls:%s \nactive:%s", callsLog, activeCall));
            update();
            updateActiveCallOptions();
            if (activeCallChanged) {
                // A picker or popup opened for the previous call would act on the new one, so both
                // are closed when the active call changes.
                finishAllSubactivities();
                hideActiveCallOptionsPopup();
            }
            // Passing false refreshes visibility without replaying the show animation on every
            // calls update.
            showViews(false);
        }
    }

    /**
     * Uses equals on the stored call; with no stored call the result is false, whatever is passed
     * in.
     */
    private boolean isEqualToCurrentActiveCall(ISipCall activeCall) {
        boolean equalsToActive = mActiveCall != null && mActiveCall.equals(activeCall);
        return equalsToActive;
    }

    /**
     * Updates nothing when there is no active call, which keeps every helper below free of null
     * checks on it. The video surface gets the call only when its video is confirmed and active,
     * and null otherwise.
     */
    private void update() {
        ISipCall activeCall = getActiveCall();
        if (activeCall != null) {
            mCallsAdapter.setEntries(getCalls(), activeCall);
            mCallsAdapter.notifyDataSetChanged();
            ISipCall videoCall = isVideoEnabledForActiveCall() ? activeCall : null;
            mVideoContent.setCall(videoCall);
            updateActiveCall(activeCall);
            updateUri(activeCall);
            updateAvatar(activeCall);
            updateCallTime(activeCall);
            updateSpeakerButton();
            updateMicButton();
            updateHoldButton();
            updateChatButton(activeCall);
            updateAttachmentButton(activeCall);
            updateVideoButton(activeCall);
            updateMoreButton(activeCall);
            hideButtonsOnGreetings(activeCall);
            updateMainActionButton(activeCall);
        }
    }

    /**
     * When video is shown, the overlay controls are set to hideFullscreen; when video is hidden,
     * the controls are left as they are.
     */
    private void setVideoContentVisible(boolean visible, boolean hideFullscreen) {
        mVideoContent.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            setViewsVisible(hideFullscreen);
        }
    }

    /**
     * Conference calls show a fixed label. Otherwise the SIP display name is passed through
     * VippieApplication.getDisplayName unless it is null, in which case the text is set to null.
     */
    private void updateUri(ISipCall call) {
        if (call.isConferenceCall()) {
            mActiveCallUriTextView.setText(R.string.call_state_conference);
        } else {
            String caption = call.getUri().getDisplayName();
            if (caption != null) {
                caption = VippieApplication.getDisplayName(caption);
            }
            mActiveCallUriTextView.setText(caption);
        }
    }

    /**
     * Conference calls get a fixed image. Otherwise the avatar is loaded by display name, with a
     * UriValidator so that a result for a call that is no longer active can be rejected. Errors
     * while loading are logged only.
     */
    private void updateAvatar(ISipCall call) {
        Log.v("ContentViewActiveCall updating avatar for call: " + call);
        if (call != null) {
            if (call.isConferenceCall()) {
                mActiveCallAvatar.setImageResource(R.drawable.calling_conference_image);
            } else {
                try {
                    String uriStr = call.getUri().getDisplayName();
                    UriValidator validator = new UriValidator(uriStr);
                    mAvatarRetriever.loadAvatar(uriStr, validator, mActiveCallAvatar, mActivity, mHandler);
                } catch (Exception e) {
                    Log.w("ContentViewActiveCall error loading avatar: " + e);
                }
            }
        }

    }

    /**
     * The timer is restarted from the call's confirm time on every update, so it keeps counting
     * correctly across refreshes. An unconfirmed call stops the timer and hides it.
     */
    private void updateCallTime(ISipCall activeCall) {
        Chronometer timer = mActiveCallTime;
        if (activeCall.isConfirmed()) {
            timer.stop();
            long systemTime = Calendar.getInstance().getTimeInMillis();
            // Chronometer bases are on the elapsedRealtime clock, so the wall-clock confirm time
            // is shifted by the difference between the two clocks. For example, if the wall clock
            // reads 1,000,000 and elapsedRealtime reads 400,000, the offset is 600,000; a confirm
            // time of 990,000 becomes a base of 390,000, and the timer shows 10 seconds.
            long skymaticTimeOffset = systemTime - SystemClock.elapsedRealtime();
            timer.setBase(activeCall.getConfirmTime() - skymaticTimeOffset);
            timer.start();
            timer.setVisibility(View.VISIBLE);
        } else {
            timer.stop();
            timer.setVisibility(View.GONE);
        }
    }

    /**
     * Only RESULT_OK is acted on, and only the transfer request code is handled. The picked SIP
     * URI arrives in the "uri" extra, and the call transferred is the one active when the result
     * arrives.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ContentViewActiveCall onActivityResult:" + data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_CONTACT_TO_TRANSFER:
                    try {
                        SipUri contactUri = data.getParcelableExtra("uri");
                        Log.d("ContentViewActiveCall transferring call to uri: " + contactUri);
                        // A missing URI skips the transfer without an error. A null data intent
                        // throws before this point and is logged by the catch below.
                        if (contactUri != null) {
                            mCallsManager.transferCall(getActiveCall(), contactUri);
                        }
                    } catch (Exception e) {
                        Log.e("ContentViewActiveCall error transferring call" + e);
                    }
                    break;
            }
        }
    }

    public boolean isDialpadVisible() {
        return mDialpad.getVisibility() == View.VISIBLE;
    }

    /**
     * Opening the dialpad suspends the auto-hide so the controls do not vanish while digits are
     * entered. Vibration and key tones are read from settings each time, so changes made during
     * the call take effect.
     */
    public void showDialpad(boolean animation) {
        if (!isDialpadVisible()) {
        	mDialpad.setVisibility(View.VISIBLE);
            disableHideBottomBar();
            if (animation) {
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.dialpad_animation2);
                mDialpad.startAnimation(anim);
            }
            Settings settings = VippieApplication.getSettings();
            boolean vibration = settings.isButtonsVibrationEnabled();
            mDialpad.setVibration(vibration);

            boolean sounds = settings.isDialpadButtonsToneEnabled();
            mDialpad.setSounds(sounds);
        }
    }

    /**
     * Vibration and tones are turned off before the dialpad is hidden, and the auto-hide countdown
     * is restarted once it is gone.
     */
    public void hideDialpad(boolean animation) {
        if (isDialpadVisible()) {
        	mDialpad.setVibration(false);
        	mDialpad.setSounds(false);

            if (animation) {
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.dialpad_animation);
                mDialpad.startAnimation(anim);
            }
            mDialpad.setVisibility(View.GONE);
            scheduleHideBottomBar();
        }
    }

    /**
     * Schedules the controls to hide after three seconds. It does not cancel earlier pending
     * changes, which callers such as the video tap listener do first.
     */
    private void scheduleHideBottomBar() {
        mHandler.scheduleViewsVisibilityChange(false, TimeUnit.SECONDS.toMillis(3));
    }

    private void switchCamera() {
        mVideoContent.switchCamera();
    }

    /**
     * Toggles the dialpad based on its current visibility; both the popup's dialpad option and the
     * dialpad's own hide action use it.
     */
    private void dialpad(boolean animation) {
        if (isDialpadVisible()) {
            hideDialpad(animation);
        } else {
            showDialpad(animation);
        }
    }

    public void setStartedInScreenLock(boolean startedInScreenLock) {
        mStartedInScreenLock = startedInScreenLock;
    }

    /**
     * Turns dialpad input into DTMF for the active call. The voicemail, key, rate and number-type
     * callbacks do nothing here.
     */
    private class DialpadListener implements Dialpad.DialpadListener {

        @Override
        public void onNumberChanged(String number, int action) {
            // Only additions are sent; deletions and other actions produce no tone.
            if (action == Dialpad.ACTION_CHARACTER_ADDED) {
                try {
                    int length = number.length();
                    // Sends just the newest character. For example, "12#" has length 3, so
                    // substring(2, 3) gives "#".
                    String lastDTMF = number.substring(length - 1, length);
                    mCallsManager.sendDTMF(getActiveCall(), lastDTMF);
                } catch (ISipCallsManager.SipCallsManagerException e) {
                    Log.e(e);
                }
            }
        }

        @Override
        public void onVoiceMail() {
        }

        @Override
        public void onHideDialpad() {
            dialpad(false);
        }

        @Override
        public void onKeyPressed(int keyCharacter) {
        }

		@Override
		public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
		}

		@Override
		public void isVippieNumber(boolean isVippieCall) {
		}
    }

    /**
     * Tapping a call in the top strip asks the calls manager to make it active; errors are logged
     * only.
     */
    private class CallClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ISipCall call = (ISipCall) parent.getItemAtPosition(position);
                Log.d("ContentViewActiveCall setting active call: " + call);
                mCallsManager.setActiveCall(call);
            } catch (Exception e) {
                Log.w("ContentViewActiveCall set active call error: " + e);
            }
        }

    }

    /**
     * Options menu anchored to the more button. Its buttons are bound in onCreate, and update()
     * refreshes their state both on creation and on each calls update while the popup is open.
     */
    private class ActiveCallOptionsPopupWindow extends BetterPopupWindow {

        private ImageButton mAddCallButton;
        private ImageButton mTransferCallButton;
        private ImageButton mDialpadButton;
        private ImageButton mSwitchCameraCallButton;
        private ImageButton mRecordCallButton;
        private ImageButton mConferenceButton;

        public ActiveCallOptionsPopupWindow(View anchor) {
            super(anchor);
        }

        /**
         * Recomputes the transfer, record, camera-switch and conference states from the current
         * calls.
         */
        public void update() {
            updateTransferCallOption();
            updateRecordCallOption();
            updateSwitchCameraOption();
            updateConferenceOption();
        }

        private void updateRecordCallOption() {
        }

        /**
         * Transfer is enabled only for an active call that is confirmed and not a conference; with
         * no active call it is disabled.
         */
        private void updateTransferCallOption() {
            boolean isEnabled = true;
            ISipCall activeCall = getActiveCall();
            if (activeCall != null) {
                if (activeCall.isConferenceCall()) {
                    isEnabled &= false;
                }
                if (!activeCall.isConfirmed()) {
                    isEnabled &= false;
                }
            } else {
                isEnabled &= false;
            }
            mTransferCallButton.setEnabled(isEnabled);
        }

        /**
         * The camera-switch option appears only when the active call has video and the video view
         * reports that a switch is available; otherwise it is GONE.
         */
        private void updateSwitchCameraOption() {
            int visibility = View.GONE;
            ISipCall activeCall = getActiveCall();
            if (activeCall != null && activeCall.isVideoActive()) {
                if (mVideoContent.isCameraSwitchAvailable()) {
                    visibility = View.VISIBLE;
                }
            }
            mSwitchCameraCallButton.setVisibility(visibility);
        }

        /**
         * Has three states. For a conference it offers a split that ends the conference. Otherwise
         * it offers a join when canMakeConference allows one, or shows a disabled join icon. Each
         * state resets the icon, and the two active states also reset the listener.
         */
        private void updateConferenceOption() {
            mConferenceButton.setVisibility(View.VISIBLE);
            mConferenceButton.setEnabled(true);
            ISipCall call = getActiveCall();
            if (call != null && call.isConferenceCall()) {
                mConferenceButton.setImageResource(R.drawable.ic_calling_split_conference);
                mConferenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                        	mCallsManager.endConference((ConferenceCall) getActiveCall());
                        } catch (ISipCallsManager.SipCallsManagerException e) {
                            Log.w("ContentViewActiveCall ending conference error: " + e);
                        }
                        dismiss();
                    }
                });

            } else {
                // When joining is not allowed, the disabled state sets only the icon and
                // setEnabled(false); the earlier listener stays attached but cannot fire on a
                // disabled button.
                if (canMakeConference()) {
                    mConferenceButton.setImageResource(R.drawable.ic_calling_join_conference);
                    mConferenceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                            	mCallsManager.makeConference();
                            } catch (ISipCallsManager.SipCallsManagerException e) {
                                Log.w("ContentViewActiveCall make conference error: " + e);
                            }
                            dismiss();
                        }
                    });
                } else {
                    mConferenceButton.setImageResource(R.drawable.ic_calling_join_conference_disabled);
                    mConferenceButton.setEnabled(false);
                }
            }
        }

        /**
         * Inflates the options layout, binds each button, then calls update() so the first display
         * already reflects the current calls.
         */
        @Override
        protected void onCreate() {
        	ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.new_calling_active_call_options, null);
            setContentView(root);
            setAnimationStyle(R.style.Animations_PopWindowFromBottomRight);
            initAddCallOption(root);
            initTransferOption(root);
            initDialpadOption(root);
            initSwitchCameraOption(root);
            initRecordCallOption(root);
            initConferenceOption(root);
            update();
        }

        private void initConferenceOption(ViewGroup root) {
            mConferenceButton = (ImageButton) root.findViewById(R.id.active_call_conference);
        }

        private void initRecordCallOption(ViewGroup root) {
            mRecordCallButton = (ImageButton) root.findViewById(R.id.active_call_record);
            mRecordCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(mActivity, "Not yet implemented", Toast.LENGTH_LONG).show();
                    dismiss();
                }

            });
        }

        private void initSwitchCameraOption(ViewGroup root) {
            mSwitchCameraCallButton = (ImageButton) root.findViewById(R.id.active_call_switch_camera);
            mSwitchCameraCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switchCamera();
                    dismiss();
                }

            });
        }

        private void initDialpadOption(ViewGroup root) {
            mDialpadButton = (ImageButton) root.findViewById(R.id.active_call_dialpad);
            mDialpadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialpad(true);
                    dismiss();
                }

            });
        }

        private void initTransferOption(ViewGroup root) {
            mTransferCallButton = (ImageButton) root.findViewById(R.id.active_call_transfer_call);
            mTransferCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// The call being transferred is stored in a static field of
                	// BaseCallingActivity before the picker opens. The request code is also put in
                	// the intent as well as passed to startActivityForResult.
                	BaseCallingActivity.sCallToTransfer = mActiveCall;
                    Intent intent = new Intent(mActivity, ContactsActivityPopup.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContactsActivity.setTypeFilter(intent, 0);
                    ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER, intent);
                    intent.putExtra("request_code", REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);
                    mActivity.overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
                    dismiss();
                }

            });
        }

        private void initAddCallOption(ViewGroup root) {
            mAddCallButton = (ImageButton) root.findViewById(R.id.active_call_add_call);
            mAddCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ContactsActivityPopup.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContactsActivity.setTypeFilter(intent, 0);
                    ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_ADD, intent);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_TO_ADD);
                    mActivity.overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
                    dismiss();
                }

            });
        }

        /**
         * A conference needs at least two confirmed calls and no call that has or ever had video.
         * For example, two confirmed audio calls allow it, while three confirmed calls where one
         * was once on video do not.
         */
        private boolean canMakeConference() {
            boolean canMakeConference = true;
            int numberOfConfirmed = 0;
            int numberOfVideoCalls = 0;
            for (ISipCall call : getCalls()) {
                if (call.isConfirmed()) {
                    numberOfConfirmed++;
                }
                if (call.isVideoActive() || call.wasVideoActive()) {
                    numberOfVideoCalls++;
                }
            }
            if (numberOfConfirmed < 2 || numberOfVideoCalls != 0) {
                canMakeConference = false;
            }
            return canMakeConference;
        }

    }

}
