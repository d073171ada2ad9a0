/*
 * onCreate hands the application context to PJSIPManager and listens for the deinit action. Each
 * onStartCommand cancels any pending teardown, creates and initialises the stack once, enters the
 * foreground and broadcasts SERVICE_INITED to the app. Teardown runs on the main-thread Handler:
 * the deinit receiver reschedules mDeinitRunnable, which releases the stack and stops the service,
 * and onDestroy cancels it and releases too. Bound clients get mBinder, which forwards call
 * control to PJSIPManager and mute and speaker to the native audio engine, turning PJSIPException
 * into RemoteException.
 */
package com.dalromex.fonup.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalromex.fonup.Main;
import com.dalromex.fonup.R;
import com.dalromex.fonup.service.pjsip.PJSIPException;
import com.dalromex.fonup.service.pjsip.PJSIPManager;
import com.dalromex.fonup.util.ServiceForegroundController;
import com.jalvatra.util.Log;
import com.jalvatra.webrtc.AudioEngineWrapperJNI;

/**
 * Hosts the SIP stack in the foreground. A start brings the stack up and announces
 * SERVICE_INITED; the deinit broadcast releases it after the given interval and stops the
 * service, unless a new start comes first.
 */
public class SipService extends Service {

	private static final String ACTION_DEINIT = "com.dalromex.fonup.service.SipService.DEINIT";
	private static final String EXTRA_CLEANING_INTERVAL = "EXTRA_CLEANING_INTERVAL";

	/**
	 * Created while the service is constructed on the main thread, so the deinit runnable runs
	 * there, in order with the lifecycle callbacks.
	 */
	private final Handler mHandler = new Handler();
	private ServiceForegroundController mForegroundController;

	/**
	 * The caller broadcasts the result; for example, 5000 asks for release five seconds after
	 * receipt.
	 */
	public static Intent createDeinitIntent(int cleaningIntervalMs) {
		Intent intent = new Intent(ACTION_DEINIT);
		intent.putExtra(EXTRA_CLEANING_INTERVAL, cleaningIntervalMs);
		return intent;
	}

	private final BroadcastReceiver mDeinitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which releases on the next pass of the main loop.
			int interval = intent.getIntExtra(EXTRA_CLEANING_INTERVAL, 0);
			Log.d("SipService deinit in " + interval + " ms");
			// Removing first keeps only one pending teardown: deinit 10000 followed a second later
			// by deinit 2000 releases two seconds after the second.
			mHandler.removeCallbacks(mDeinitRunnable);
			mHandler.postDelayed(mDeinitRunnable, interval);
		}
	};

	private final Runnable mDeinitRunnable = new Runnable() {
		@Override
		public void run() {
			releaseStack();
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("SipService.onCreate()");
		// Set before any stack call, because the stack itself is created only later, in
		// onStartCommand.
		PJSIPManager.setContext(getApplicationContext());
		mForegroundController = new ServiceForegroundController(this);
		IntentFilter filter = new IntentFilter(ACTION_DEINIT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mDeinitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDeinitReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(mDeinitRunnable);
		try {
			// Later starts skip creation and only renew the foreground state and repeat the
			// broadcast.
			if (!PJSIPManager.isInited()) {
				Log.d("SipService initializing sip stack");
				PJSIPManager.create();
				PJSIPManager.init(this);
			}
			String appName = getString(R.string.app_name);
			mForegroundController.startForeground(R.drawable.ic_status_green, appName, appName, appName, Main.class, Intent.FLAG_ACTIVITY_NEW_TASK, null);
			Intent initedIntent = new Intent("com.dalromex.fonup.SERVICE_INITED");
			// Restricted to this package, so only the app's own receivers learn that the stack is
			// ready.
			initedIntent.setPackage(getPackageName());
			sendBroadcast(initedIntent);
		} catch (PJSIPException e) {
			Log.e("SipService sip stack init failed", e);
			// On init failure no SERVICE_INITED is sent, and the service stops itself instead.
			stopSelf();
		}
		// Not sticky: if the system kills the process, the service is not recreated until
		// something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.i("SipService.onDestroy()");
		// Cancelled so that a scheduled teardown cannot run against a destroyed service.
		mHandler.removeCallbacks(mDeinitRunnable);
		try {
			unregisterReceiver(mDeinitReceiver);
		} catch (Exception e) {
			Log.w("SipService error unregistering deinit receiver: " + e);
		}
		releaseStack();
		mForegroundController.stopForeground();
		super.onDestroy();
	}

	/**
	 * Release errors are logged and swallowed, so callers carry on to stopSelf or to the rest of
	 * onDestroy.
	 */
	private void releaseStack() {
		try {
			PJSIPManager.release();
		} catch (PJSIPException e) {
			Log.w("SipService error releasing sip stack: " + e);
		}
	}

	/**
	 * Every stack method is a thin pass-through. A PJSIPException reaches the client as a
	 * RemoteException holding only its message, without the original type or stack trace.
	 */
	private final ISipService.Stub mBinder = new ISipService.Stub() {

		@Override
		public void register(String userName, String password, String proxy, int port, String authName, String displayName, boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws RemoteException {
			try {
				PJSIPManager.register(userName, password, proxy, port, authName, displayName, allowContactRewrite, isTriggeredFromPushNotification);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void unregister() {
			// unregister, getCallInfo and the conference and codec calls catch nothing, so those
			// PJSIPManager methods cannot throw the checked PJSIPException.
			PJSIPManager.unregister();
		}

		@Override
		public int makeCall(String uri, boolean video) throws RemoteException {
			try {
				return PJSIPManager.makeCall(uri, video);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public int makeCallToParking(String uri, boolean video, String replacesHeader) throws RemoteException {
			try {
				return PJSIPManager.makeCallToParking(uri, video, replacesHeader);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void acceptCall(int callId, boolean video) throws RemoteException {
			try {
				PJSIPManager.acceptCall(callId, video);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void rejectCall(int callId) throws RemoteException {
			try {
				PJSIPManager.rejectCall(callId);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void releaseCall(int callId) throws RemoteException {
			try {
				PJSIPManager.releaseCall(callId);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void setCallHold(int callId, boolean hold) throws RemoteException {
			try {
				PJSIPManager.setCallHold(callId, hold);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void dialDTMF(int callId, String digits, int mode) throws RemoteException {
			try {
				PJSIPManager.dialDTMF(callId, digits, mode);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void setCallVideo(int callId, boolean video) throws RemoteException {
			try {
				PJSIPManager.setCallVideo(callId, video);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void transferCall(int callId, String uri) throws RemoteException {
			try {
				PJSIPManager.transferCall(callId, uri);
			} catch (PJSIPException e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public String getCallInfo(int callId) {
			return PJSIPManager.getCallInfo(callId);
		}

		@Override
		public void addToConference(int callId) {
			PJSIPManager.addToConference(callId);
		}

		@Override
		public void removeFromConference(int callId) {
			PJSIPManager.removeFromConference(callId);
		}

		@Override
		public void setCodecPriority(String codec, int priority, int type) {
			PJSIPManager.setCodecPriority(codec, priority, type);
		}

		@Override
		public boolean sendInfo(String body, String uri, String contentType, String callId) {
			try {
				// true only when the stack call returned without throwing.
				PJSIPManager.sendInfo(body, uri, contentType, callId);
				return true;
			} catch (PJSIPException e) {
				Log.w("SipService send info error: " + e);
				return false;
			}
		}

		@Override
		public boolean sendMessage(String body, String uri, String contentType, String callId, String confirmationId) {
			try {
				PJSIPManager.sendMessage(body, uri, contentType, callId, confirmationId);
				return true;
			} catch (PJSIPException e) {
				Log.w("SipService send message error: " + e);
				return false;
			}
		}

		@Override
		public void setMute(int callId, boolean mute) {
			// Mute and speaker go straight to the audio engine, not through the SIP stack.
			AudioEngineWrapperJNI.setCallMute(callId, mute);
		}

		@Override
		public boolean isMuted(int callId) {
			return AudioEngineWrapperJNI.getCallMuteStatus(callId);
		}

		@Override
		public void setSpeakerEnable(boolean enable) {
			AudioEngineWrapperJNI.setLoudspeakerStatus(enable);
		}

		@Override
		public boolean isSpeakerEnabled() {
			return AudioEngineWrapperJNI.getLoudspeakerStatus();
		}

		@Override
		public void setBluetoothEnable(boolean enable) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (enable) {
				// SCO is started before audio is routed to it, and unrouted before it is stopped;
				// startBluetoothSco connects asynchronously.
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(true);
			} else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
		}
	};
}
