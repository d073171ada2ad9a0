/*
 * Connects the SIP engine's broadcasts to the call logic inherited from AbstractSipCallsManager,
 * and connects that logic to the app's screens and audio routing. open registers four receivers.
 * Each receiver turns a broadcast into a handler object and queues it with scheduleCallStateChange
 * under the broadcast's call id, and the handler later applies the change to that call. The onXxx
 * hooks cast the generic ISipCall to the concrete call classes and forward the request to the
 * call. Incoming, outgoing, ended and rejected calls also start activities, broadcast audio modes
 * or write the call log. The two static receivers are entered from outside and reach the instance
 * through VippieApplication's SIP manager.
 */
package com.dalromex.fonup.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.push.PushNotificationActivity;
import com.jalvatra.audio.AudioController;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.AbstractSipCallsManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Calendar;

public class SipCallsManager extends AbstractSipCallsManager {

	/**
	 * Set once in the constructor. Used for system services, receiver registration, activity
	 * launches and audio broadcasts.
	 */
	private Context mContext;
	/**
	 * None of the four receivers changes a call directly. Each reads the call id and hands a
	 * handler to scheduleCallStateChange, which applies it later to the call with that id.
	 */
	private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Bundle.getInt returns 0 for a missing key, so a broadcast without EXTRA_CALL_ID is
			// queued for call id 0. A broadcast with no extras at all fails here with a
			// NullPointerException, because getExtras returns null.
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int callState = intent.getExtras().getInt("EXTRA_CALLSTATE");
			int status = intent.getExtras().getInt("EXTRA_STATUS");
			String statusInfo = intent.getExtras().getString("EXTRA_STATUS_INFO");
			Log.v("SipCallsManager: CallstateReceiver: id=" + callId + " state=" + callState + " status=" + status + " " + statusInfo);
			scheduleCallStateChange(callId, new SipCallPjSipStateChangeHandler(callState, status, statusInfo));
		}
	};
	private BroadcastReceiver mAudioMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int audioMediaState = intent.getExtras().getInt("EXTRA_AUDIO_MEDIA_STATE");
			scheduleCallStateChange(callId, new SipCallMediaStateChangeHandler(audioMediaState));
		}
	};
	private BroadcastReceiver mVideoMediaStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			int videoMediaState = intent.getExtras().getInt("EXTRA_IS_VIDEO_CALL_REQUESTED");
			scheduleCallStateChange(callId, new SipCallVideoChangeHandler(videoMediaState));
		}
	};
	private BroadcastReceiver mRemoteVideoOfferReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			scheduleCallStateChange(callId, new SipCallNotifyRemoteVideoOfferHandler());
		}
	};
	
	/**
	 * Stays 0 until open sets it, so getMaxCallsCount reports 0 before open and after a close.
	 */
	private int mMaxCalls = 0;
	
    /**
     * Any exception from the call log is logged and swallowed, so a rejected call still completes
     * when logging fails. The entry is stamped with the current time.
     */
    private static void saveToCallLog(SipUri uri, int media, int transferCallId) {
		Log.d("SipCallsManager - saving call to call log: " + uri);
		try {
			VippieApplication.getCallLog().add(uri, media, transferCallId, Calendar.getInstance().getTime());
		} catch (Exception e) {
			Log.e("SipCallsManager - error saving to call log: " + e);
		}
	}
	
	/**
	 * Translates TelephonyManager's call state into this method's own 0/1/2 codes. Idle, ringing
	 * and off-hook give 0, 1 and 2.
	 */
	public int getGsmCallState() {
	    
		final int GSM_CALL_STATE_IDLE = 0;
		final int GSM_CALL_STATE_RINGING = 1;	
		final int GSM_CALL_STATE_OFFHOOK = 2;	
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        
		final int phoneState = tm.getCallState();
		int result = GSM_CALL_STATE_IDLE;
		switch (phoneState) {
		case TelephonyManager.CALL_STATE_RINGING:
			result = GSM_CALL_STATE_RINGING;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			result = GSM_CALL_STATE_OFFHOOK;
			break;
		// Any state value not listed above is reported as idle.
		case  TelephonyManager.CALL_STATE_IDLE:
		default:
			result = GSM_CALL_STATE_IDLE;
			break;
		}
		return result;
	}
	
	private boolean isMyUri(Uri uri) {
		Uri myUri = VippieApplication.getSipManager().getSipProfile().getSipUri();
		return uri.equals(myUri);
	}
	
	/**
	 * Only stores the context. No receivers are registered until open runs.
	 */
	protected SipCallsManager(Context context) {
		Log.i("SipCallsManager.create()");
		mContext = context;
	}
	
	/**
	 * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps are not delivered to it. Older versions use the flagless
	 * overload.
	 */
	private void registerCallReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}
	
    /**
     * Only a 402 (Payment Required) status has an effect, which is to open the payment
     * notification. Every other status is ignored.
     */
    private void handleCallStatus(int status) {
    	
    	switch(status) {
	    	case SIP_STATUS_PAYMENT_REQUIRED:
	    		showPaymentNotification();
	    		break;
    	}
    }
    
    private void showPaymentNotification() {
        Intent pushNotificationIntent = new Intent(VippieApplication.getContext(), PushNotificationActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start the activity from a context that is not an
        // activity.
        pushNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pushNotificationIntent.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
        pushNotificationIntent.putExtra("push_notification_type", 4);
        VippieApplication.getContext().startActivity(pushNotificationIntent);
    }
	
	protected AbstractSipCall createCall(SipUri uri, int direction, boolean videoRequested) {
		return new SipCall(uri, direction, videoRequested);
	}
	
	protected AbstractSipCall createParkingCall(SipUri uri, int direction, String replacesHeader) {
		return new ParkingSipCall(uri, direction, replacesHeader);
	}
	
	/**
	 * super.open runs before the receivers are registered. Each registration has its own try, so a
	 * failure is logged and the remaining receivers are still registered.
	 */
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
		
		mMaxCalls = 4;
		
		try {
			registerCallReceiver(mCallstateReceiver, "com.dalromex.fonup.CALLSTATE_CHANGED");
		} catch (Exception e) {
			Log.w("Error registering callStateReceiver - already registered?" + e);
		}
		
		try {
		    registerCallReceiver(mVideoMediaStateReceiver, "com.dalromex.fonup.VIDEOMODE_CHANGED");
		} catch (Exception e) {
			Log.w("Error registering videoModeReceiver - already registered?" + e);
		}
		
		try {
			registerCallReceiver(mRemoteVideoOfferReceiver, "com.dalromex.fonup.INTENT_REMOTE_VIDEO_OFFER");
		} catch (Exception e) {
			Log.w("Error registering incomingVideoOfferReceiver - already registered?" + e);
		}
		
		try {
			registerCallReceiver(mAudioMediaStateReceiver, "com.dalromex.fonup.MEDIASTATE_CHANGED");
		} catch (Exception e) {
			Log.w("Error registering mediaStateReceiver - already registered?" + e);
		}
		
	}

	/**
	 * Each unregister call has its own try. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException, for example when its registration in open failed, and the other
	 * receivers must still be released.
	 */
	protected void close() {
		super.close();		
        try{
            mContext.unregisterReceiver(mCallstateReceiver);
        }catch (Exception e) {
            Log.w("SipCallsManager error while unregistering receiver: "+e);
        }
		
		try {
			mContext.unregisterReceiver(mVideoMediaStateReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: "+e);
		}
		
		try {
			mContext.unregisterReceiver(mRemoteVideoOfferReceiver);
		} catch (Exception e) {
			Log.w("SipCallsManager error while unregistering receiver: "+e);
		}
        
        try {
            mContext.unregisterReceiver(mAudioMediaStateReceiver);
        } catch (Exception e) {
            Log.w("SipCallsManager error while unregistering receiver: "+e);
        }

	}
	
	public int getMaxCallsCount() {
		return mMaxCalls;
	}
	
	
	public static final String ACTION_SIP_OUTGOING_CALL = "com.dalromex.fonup.ACTION_SIP_OUTGOING_CALL";
	public static final String ACTION_SIP_INCOMING_CALL = "com.dalromex.fonup.ACTION_SIP_INCOMING_CALL";
	public static final int SIP_STATUS_PAYMENT_REQUIRED = 402;

	/**
	 * The intent carries no call extras. REORDER_TO_FRONT brings an existing instance of the
	 * target activity forward instead of creating a new one. Without NEW_TASK, the caller must
	 * start this intent from an activity context.
	 */
	public static Intent getDefaultCallingActivityStartIntent() {
		
		Intent actionIntent = new Intent(ACTION_SIP_OUTGOING_CALL);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return actionIntent;
	}
	
	/**
	 * The calling screen is started with the call's data before the base class handles the
	 * outgoing call. CLEAR_TOP and NEW_TASK let it start from mContext and replace any activities
	 * stacked above an existing instance.
	 */
	protected void onOutgoingCall(ISipCall c) {

		Intent actionIntent = new Intent(ACTION_SIP_OUTGOING_CALL);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallDataIntoIntent(c, actionIntent);
		mContext.startActivity(actionIntent);
		super.onOutgoingCall(c);
	}
	
	/**
	 * Ringing audio is broadcast before the incoming-call screen is started, and the base class is
	 * told of the call last.
	 */
	protected void onIncomingCall(ISipCall incomingCall) {

		AudioController.broadcastAudioRinging(mContext);
		
		Intent actionIntent = new Intent(ACTION_SIP_INCOMING_CALL);
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallDataIntoIntent(incomingCall, actionIntent);
		mContext.startActivity(actionIntent);
		super.onIncomingCall(incomingCall);
	}

	/**
	 * The call must be a SipCall, otherwise the cast throws ClassCastException. The extra keys
	 * written here are the ones the calling screens read the call from.
	 */
	private void putCallDataIntoIntent(ISipCall call, Intent intent) {
		
		intent.putExtra("EXTRA_CALL_ID", ((SipCall) call).getId());
		intent.putExtra("EXTRA_CALL_URI", ((SipCall) call).getUri());
		intent.putExtra("EXTRA_CALL_TYPE", ((SipCall) call).getType());
		intent.putExtra("EXTRA_CALL_STATE", ((SipCall) call).getState());
		intent.putExtra("EXTRA_CALL_VIDEO", ((SipCall) call).isVideoRequested());
	}
	
	/**
	 * Audio is put back to normal before the base class processes the ended call.
	 */
	protected void onCallEnded(AbstractSipCall c) {		
		AudioController.broadcastAudioNormal(mContext);
		super.onCallEnded(c);
	}
	
	/**
	 * Ringing audio starts before the call is placed. Any exception from make is wrapped in a
	 * SipCallException, and the id the engine returned is passed back to the caller.
	 */
	protected int onMakeCall(ISipCall c) throws ISipCall.SipCallException {
		SipCall sipCall = (SipCall) c;
		
		AudioController.broadcastAudioRinging(mContext);

		int id;
		try {
			Log.d("SipCallsManager making " + sipCall);
			id = sipCall.make();
            Log.i("SipCallsManager - makeCall - assigned call id: " + sipCall);
		} catch(Exception e) {
			throw new ISipCall.SipCallException(e);
		}

		// A negative id means the engine did not create the call. This also covers -1, the value
		// getInvalidCallId returns.
		if(id < 0) {
			throw new ISipCall.SipCallException("PJSipCall: id < 0");
		}
		return id;
	}
	
	/**
	 * Accepting an already confirmed call only logs a warning, so a repeated accept does not reach
	 * the engine twice.
	 */
	protected void onAcceptCall(ISipCall c, boolean shouldOfferVideo) throws ISipCall.SipCallException {		
		AbstractSipCall call = (AbstractSipCall) c; 
		if(call.isConfirmed()) {
			Log.w("SipCallsManager call accept ignored, already accepted: " + c);
		} else {
			call.accept(shouldOfferVideo);
		}
	}
	
	protected void onEndCall(ISipCall c) throws ISipCall.SipCallException {
		AbstractSipCall call = (AbstractSipCall) c; 		
		call.end();
	}
	
	protected void onSetCallHold(ISipCall c, boolean hold) throws ISipCall.SipCallException {
		AbstractSipCall call = (AbstractSipCall) c; 		
		call.setHold(hold);
	}
	
	protected void onSendDTMF(ISipCall c, String digits) throws ISipCall.SipCallException {
		AbstractSipCall call = (AbstractSipCall) c; 		
		call.sendDTMF(digits);
	}
	
	protected void onToggleCallVideoStream(ISipCall c) throws ISipCall.SipCallException {
		AbstractSipCall call = (AbstractSipCall) c; 		
		call.toggleVideoStream();
	}
	
	protected void onTransferCall(ISipCall c, SipUri sipUri) throws ISipCall.SipCallException {
		AbstractSipCall call = (AbstractSipCall) c; 
		call.transfer(sipUri);
	}
	
	/**
	 * Transfers c to the URI of withCall. c must be a SipCall here, not just any AbstractSipCall.
	 */
	protected void onTransferCall(ISipCall c, ISipCall withCall) throws ISipCall.SipCallException {
		SipCall call = (SipCall) c;
		call.transfer(withCall.getUri());
	}

	/** Call ID marking an invalid call. */
	protected int getInvalidCallId() {
		// Negative, so onMakeCall's id < 0 check also treats this value as a failure.
		return -1;
	}

	protected void onStateChanged(ISipCall c, int oldState, int newState) {
	}

	/**
	 * A failure from the service's rejectCall is logged and does not stop the method. The call is
	 * written to the call log whether or not the reject succeeded.
	 */
	protected void onRejectCall(ISipCall c) {
		AbstractSipCall sipCall = (AbstractSipCall) c;
		int id = sipCall.getId();

		Log.d("SipCallsManager - rejecting call: " + id);
	
		try {
			SipManager.getService().rejectCall(id);
			Log.d("SipCallsManager - call rejected: " + id);
		} catch (Exception e) {
			Log.w("SipCallsManager - call reject error! " + e);
		}
		
		saveToCallLog(c.getUri(), 2, 0);
	}
	
	public String getCallInfo(ISipCall c) throws ISipCallsManager.SipCallsManagerException {
		AbstractSipCall sipCall = (AbstractSipCall) c;
		return sipCall.getCallInfoFromPJSIP();
	}
	
	/**
	 * Created by the call-state receiver. It carries the engine's state, status code and status
	 * text until the scheduled change is applied to the call.
	 */
	private class SipCallPjSipStateChangeHandler implements ISipCallStateChangeHandler {

		private int mCallState;
		private int mStatus;
		private String mStatusInfo;
		
		public SipCallPjSipStateChangeHandler(int callState, int status, String statusInfo) {
			mCallState = callState;
			mStatus = status;
			mStatusInfo = statusInfo;
		}

		/**
		 * The state and last status are stored on the call first. Only then is the status checked,
		 * which may open the payment notification.
		 */
		public void handleStateChange(ISipCall c) {
			Log.v(String.format("SipCallsManager: handleStateChange call:%s pjsipState=%s status:%d info:%s", c, SipCall.getPjsipStateDescription(mCallState), mStatus, mStatusInfo));			
			SipCall call = (SipCall) c;
			call.setPJSipState(mCallState);
			call.setPJSipLastStatus(mStatus);
			
			handleCallStatus(mStatus);
		}
	}
	
	/**
	 * Stores the audio media state on the call. The value is also turned into a label for the log.
	 */
	private class SipCallMediaStateChangeHandler implements ISipCallStateChangeHandler {
		
		private int mAudioMediaState;
		
		public SipCallMediaStateChangeHandler(int mediaState) {
			mAudioMediaState = mediaState;
		}
		
		public void handleStateChange(ISipCall c) {
			SipCall call = (SipCall) c;
			call.setAudioMediaState(mAudioMediaState);
			
			// The label is used only for logging. A value outside 0 to 4 leaves it empty and does
			// not change what is stored on the call.
			String callMediaState = "";
			switch (mAudioMediaState) {
			case 1:
				callMediaState = "ACTIVE";
				break;
			case 4:
				callMediaState = "ERROR";
				break;
			case 2:
				callMediaState = "LOCAL_HOLD";
				break;
			case 0:
				callMediaState = "NONE";
				break;
			case 3:
				callMediaState = "REMOTE_HOLD";
				break;
			}
			
			Log.v(String.format("SipCallsManager: handleAudioMediaStateChange call:%s (Audio = %s)", c, callMediaState));			
		}
	}
	
	/**
	 * Works like the audio handler but stores the video media state. It uses the same 0 to 4
	 * labels for the log.
	 */
	private class SipCallVideoChangeHandler implements ISipCallStateChangeHandler {

		private int mVideoMediaState;
		
		public SipCallVideoChangeHandler(int videoMode) { 
			mVideoMediaState = videoMode;
		}
		
		public void handleStateChange(ISipCall c) {
			SipCall call = (SipCall) c;
			call.setVideoMediaState(mVideoMediaState);
			
			String callMediaState = "";
			switch (mVideoMediaState) {
				case 1:
					callMediaState = "ACTIVE";
					break;
				case 4:
					callMediaState = "ERROR";
					break;
				case 2:
					callMediaState = "LOCAL_HOLD";
					break;
				case 0:
					callMediaState = "NONE";
					break;
				case 3:
					callMediaState = "REMOTE_HOLD";
					break;
				}
			
			Log.v(String.format("SipCallsManager: handleVideoMediaStateChange call:%s (Video = %s)", c, callMediaState));
		}
	}
	
	/**
	 * Carries no data. It only tells the target call that the remote side offered video.
	 */
	private class SipCallNotifyRemoteVideoOfferHandler implements ISipCallStateChangeHandler {
		
		public void handleStateChange(ISipCall c) {
			SipCall call = (SipCall) c;
			call.notifyRemoteVideoOffer();
			Log.v(String.format("SipCallsManager: handleRemoteVideoOffer call:%s", c));
		}
	}
	

	/**
	 * Schedules a recheck of the GSM call state whenever this receiver fires. Nothing happens
	 * while the SIP manager has no calls manager.
	 */
	public static class PhoneStateChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			SipCallsManager callsManager = (SipCallsManager)sipManager.getCallManager();
			if (callsManager != null) 
			{
				callsManager.scheduleGsmCallStateChange();
			}
			
		}
	}

	/**
	 * Builds a SipCall for a call the engine has already created and queues it as incoming.
	 * Direction 0 is passed to createCall, and the engine's id is set on the call.
	 */
	public static class IncommingCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			String uri = intent.getExtras().getString("EXTRA_URI");
			boolean isVideoRequested = intent.getExtras().getBoolean("EXTRA_IS_VIDEO_CALL_REQUESTED");					

			Log.v("SipCallsManager: IncommingCallReceiver: id = " + callId + " uri = " + uri + " isVideoRequested = " + isVideoRequested);
			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			// The SIP manager is opened first, so getCallManager below has a calls manager to
			// return.
			sipManager.open(false);
			
			SipCallsManager callsManager = (SipCallsManager) sipManager.getCallManager();
			// The raw URI from the broadcast is adjusted by SipServersManager before it is parsed.
			SipUri sipUri = SipUri.parse(SipServersManager.fixSipUriForOffNetIncomingCall(uri));
			SipCall call = (SipCall) callsManager.createCall(sipUri, 0, isVideoRequested);
			
			// The engine's call id is used as this call's id, so later state broadcasts carrying
			// the same EXTRA_CALL_ID reach this call.
			call.setId(callId);
			call.setPJSipState(2);
			// If scheduling fails, only a warning is logged. The call object is dropped.
			try {
				callsManager.scheduleIncomingCall(call);
			} catch (ISipCallsManager.SipCallsManagerException e) {
				Log.w("IncomingCallReceiver error scheduling incoming call: "+e);
			}
		}
	}
}
