/*
 * Owns the app's SIP session as a lazily created singleton that starts a background SipService,
 * binds to it and routes registration, teardown and the per-feature managers through it. open()
 * checks connectivity, opens the feature managers and starts the service after pointing
 * SipServiceReceiver.handler at mServiceBindHandler. The service's broadcasts reach that handler,
 * which binds, and onServiceConnected stores the binder in the static mService before onOpen() and
 * onReady() run. Registration results arrive through a broadcast receiver that onOpen() registers.
 * close() reverses everything: it reports registration state 0, closes the managers, unregisters,
 * unbinds, asks the service to deinitialize and clears mService.
 */
package com.dalromex.fonup.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.dalromex.fonup.features.avatar.AvatarManager;
import com.dalromex.fonup.rlmi.RlmiPresenceManager;
import com.dalromex.fonup.service.ISipService;
import com.dalromex.fonup.service.SipService;
import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.util.Log;

/**
 * {@link ISipManager} implementation based on {@link SipService}.
 * 
 */
public class SipManager extends AbstractSipManager {

	/**
	 * Used to bind, start the service, register receivers and construct the feature managers; the
	 * singleton path passes the application context.
	 */
	protected final Context mContext;
	private SipCallsManager mCallsManager;
	private SipCodecsManager mCodecsManager;
	private SipAudioManager mAudioManager;
	private ISipPresenceManager mPresenceManager;
	
	/**
	 * Static, so the binder is shared across instances and is reachable through getService() from
	 * other classes such as SipMessagesManager. It is set in onServiceConnected and cleared in
	 * stopSipService(), and bindToService() treats a non-null value as already bound.
	 */
	private static ISipService mService;
	private static SipManager sInstance;

	private SipMessagesManager mMessagesManager;
	private SiplinkManager mSiplinkManager;
	private SipMwiManager mMwiManager;
	private SipServersManager mSipServersManager;
	private SipContactsSynchronizationManager mSipContactsSynchronizationManager;
	private AvatarManager mAvatarManager;
	private AttachmentManager mAttachmentManager;
	private SingleLoginManager mSingleLoginManager;

	/**
	 * Instantiates a new sip manager.
	 * 
	 * @param context
	 *            the context
	 */
	public SipManager(final Context context) {
		Log.i("SipManager.create()");

		mContext = context;

		// Managers are created once per SipManager, so every open() and close() cycle reuses these
		// same objects.
		mCallsManager = new SipCallsManager(mContext);
		mCodecsManager = new SipCodecsManager(mContext);
		mAudioManager = new SipAudioManager(mContext);
		mMessagesManager = new SipMessagesManager();
		mSiplinkManager = new SiplinkManager();
		mMwiManager = new SipMwiManager(mContext);
		mPresenceManager = new RlmiPresenceManager(mContext);
		// Presence updates feed the messages manager; the presence, contacts synchronization,
		// avatar and single-login managers are also handed to registerListener.
		mPresenceManager.addPresenceListener(mMessagesManager);
		registerListener(mPresenceManager);
		mSipServersManager = new SipServersManager(mContext);
		mSipContactsSynchronizationManager = new SipContactsSynchronizationManager(
				mContext);
		registerListener(mSipContactsSynchronizationManager);
		mAvatarManager = new AvatarManager();
		registerListener(mAvatarManager);
		mAttachmentManager = new AttachmentManager(mContext);
		mSingleLoginManager = new SingleLoginManager(mContext);
		registerListener(mSingleLoginManager);

	}

	/**
	 * Created as a field, so it runs on the Looper of the thread that constructs the SipManager;
	 * its messages come from SipServiceReceiver with the broadcast action in msg.obj.
	 */
	private Handler mServiceBindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				// at this point service is already initialized, let's try to
				// bind to it
				bindToService();
			} catch (IllegalStateException e) {
				// bindToService() throws when mService is already set, meaning a connection
				// exists; instead of binding twice, the lifecycle callbacks are replayed directly
				// for the received action.
				Log.w("SipManager bind interrupted: " + e);

				String action = (String) msg.obj;

				notifyServiceReady(action);

			} catch (Exception e) {
				Log.e("SipManager bind error: " + e);
			}
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running, and the result arrives
	 * asynchronously in mServiceConnection, so mService stays null until onServiceConnected runs.
	 */
	private synchronized void bindToService() {
		Log.i("SipManager service initialized, binding to service...");

		if (mService != null) {
			throw new IllegalStateException("SipManager already bound");
		}

		mContext.bindService(new Intent(mContext, SipService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Android throws IllegalArgumentException when the connection is not currently bound, for
	 * example on a second close(); that case is logged and ignored.
	 */
	private void unbindFromService() {
		try {
			mContext.unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.d("SipManager Unbinding is not possible");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Example: action com.dalromex.fonup.SERVICE_INITED runs onOpen() and then onReady(); any
	 * other action only calls onReady(), so the receiver registration in onOpen() is skipped.
	 */
	private void notifyServiceReady(String action) {
		if ("com.dalromex.fonup.SERVICE_INITED".equals(action))
			onOpen();

		onReady();
	}

	/**
	 * Returns instance of SipManager.
	 * 
	 * @return the instance of {@link ISipManager}
	 */
	public static ISipManager getInstance() {
		// The class lock keeps concurrent first callers from building two instances; later calls
		// return the same object.
		synchronized (SipManager.class) {
			if (sInstance == null) {
				sInstance = new SipManager(VippieApplication.getContext());
			}
		}

		return sInstance;
	}

	/**
	 * Returns instance of {@link ISipService}.
	 * 
	 * @return the instance of {@link ISipService}
	 */
	public static ISipService getService() {
		// Null before the first connection and after close(); every caller shares this one binder.
		return mService;
	}

	private BroadcastReceiver mRegStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The registration state and the optional error text from the service's
			// REGSTATE_CHANGED broadcast are passed straight to onRegistrationResult.
			int regState = intent.getExtras().getInt(
					"EXTRA_REGSTATE");
			String errorInfo = intent.getExtras().getString(
					"EXTRA_REGSTATE_INFO");

			onRegistrationResult(regState, errorInfo);
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("ISipService: Disconnected");
			// Losing the service connection triggers the full close() teardown, so the components
			// and the registration state are reset along with the binder.
			close();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ISipService: Connected");
			// asInterface wraps the IBinder in the AIDL proxy; it is stored before onOpen() and
			// onReady() so that code run from them sees a non-null getService().
			mService = ISipService.Stub.asInterface(service);
			
			onOpen();

			onReady();
		}
	};

	/**
	 * Set on each open() and read by register() and isStartedFromPushNotification(); it is
	 * forwarded to the service and skips the REGISTERING state change.
	 */
	private boolean mIsTriggeredFromPushNotification;

	@Override
	public synchronized void open(boolean triggeredFromPushNotification) {
		
		// Without connectivity, open() returns before any component or the service is started, so
		// a later open() call is needed to begin the session.
		if(!VippieApplication.internetConnectionAvailable()) {
			Log.d("SipManager: opening skipped. Internet connection is not available.");
			return;
		}
		
		
		Log.d("SipManager opening...");

		mIsTriggeredFromPushNotification = triggeredFromPushNotification;

		// Components are opened before the service starts, so they are already open when the bind
		// completes and onOpen() and onReady() fire.
		initSipManagerComponents();

		startSipService();
	}

	/**
	 * The MWI manager is not opened here but in register(), once the stack registration call has
	 * returned.
	 */
	private void initSipManagerComponents() {
		mCallsManager.open(this);
		mCodecsManager.open(this);
		mAudioManager.open(this);
		mMessagesManager.open(this);
		mSiplinkManager.open(this);
		mSipContactsSynchronizationManager.open();
		mPresenceManager.open(this);
		mAvatarManager.open();
		mSingleLoginManager.open(this);

	}

	/**
	 * Each close sits in its own try block, so one failing manager does not keep the rest from
	 * closing.
	 */
	private void destroySipManagerComponents() {
		try {
			mCallsManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mCodecsManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mAudioManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mMessagesManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mSiplinkManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mPresenceManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mAvatarManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mMwiManager.close();
		} catch (Exception e) {
			Log.e(e);
		}

		try {
			mSingleLoginManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Called from onOpen(), which can run more than once for a single service; a registration
	 * failure is only logged.
	 */
	private void registerSipManagerReceivers() {
		try {
			mContext.registerReceiver(mRegStateReceiver, new IntentFilter(
					"com.dalromex.fonup.REGSTATE_CHANGED"));
			Log.d("SipManager registered regStateReceiver");
		} catch (Exception e) {
			Log.w("SipManager regStateReceiver registration error: " + e);
		}

	}

	private void unregisterSipManagerReceivers() {
		try {
			mContext.unregisterReceiver(mRegStateReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void startSipService() {

		// start service
		String serviceName = SipService.class.getName();
		// Without this handler, SipServiceReceiver only logs a warning and no bind ever happens,
		// so it must be set before startService.
		SipServiceReceiver.handler = mServiceBindHandler; // set bind handler,
															// necessary for
															// binding to
															// service

		try {
			Log.d("SipManager starting service...");
			mContext.startService(new Intent(serviceName).setClassName(mContext, serviceName));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Order: stop listening for registration broadcasts, drop the binding, broadcast a deinit
	 * request carrying a 1000 ms delay, then clear the static binder so the next open() binds
	 * again.
	 */
	private void stopSipService() {
		unregisterSipManagerReceivers();

		unbindFromService();

		int cleaningInterval = 1000;

		Log.d(String.format("SipManager deinit service in %d ms",
				cleaningInterval));

		Intent i = SipService.createDeinitIntent(cleaningInterval);
		mContext.sendBroadcast(i);

		mService = null;
	}

	@Override
	public void close() {
		Log.d("SipManager closing");

		// State 0 is reported first, so the registration state is reset before any component
		// closes.
		onRegistrationResult(0);

		destroySipManagerComponents();

		try {
			// unregister() returns early when not registered; a failure is only logged so that the
			// teardown continues.
			unregister();
		} catch (SipManagerException e) {
			Log.d("SipManager error while unregistering: " + e);
		}
		stopSipService();

		onClose();

		super.close();
	}

	@Override
	public void register(SipProfile profile) throws SipManagerException {
		// The state checks and the REGISTERING flag are handled under the lock, while the service
		// call runs outside it; a push-triggered start skips setRegistering(true).
		synchronized (this) {
			if (isRegistering()) {
				Log.w("SipManager - register call ignored, already registering");
				return;
			}

			if (isRegistered()) {
				Log.w("SipManager - register call ignored, already registered");
				return;
			}

			if (!mIsTriggeredFromPushNotification) {
				setRegistering(true); // this call regState change to
										// REGISTRING
			}
		}

		try {
			Log.d("SipManager calling sip stack registration...");
			super.register(profile);
			// If mService is still null because the service has not bound yet, the resulting
			// exception is caught below, reported as result -1 and rethrown wrapped.
			mService.register(profile.userName, profile.password, profile.proxy,
					profile.port, profile.authName, profile.displayName,
					profile.allowContactRewrite,
					mIsTriggeredFromPushNotification);
			Log.d("SipManager sip stack registered");

			// MWI is opened only after the service call succeeds, and unregister() closes it
			// again.
			mMwiManager.open(this);

		} catch (Exception e) {
			onRegistrationResult(-1);

			throw new SipManagerException(e);
		}
	}

	@Override
	public synchronized void unregister() throws SipManagerException {
		// Does nothing when not registered; otherwise result 0 is reported on both the success and
		// the failure path.
		if (!isRegistered()) {
			return;
		}

		Log.d("SipManager - unregistering...");

		try {
			// mService can already be null after stopSipService(); the base class state is cleared
			// either way.
			if (mService != null) {
				mService.unregister();
			}
			super.unregister();

			Log.d("SipManager - unregistered");

			mMwiManager.close();
		} catch (Exception e) {
			onRegistrationResult(0);

			throw new SipManagerException(e);
		}

		onRegistrationResult(0);
	}

	@Override
	public ISipCallsManager getCallManager() {
		return mCallsManager;
	}

	@Override
	public ISipCodecsManager getCodecsManager() {
		return mCodecsManager;
	}

	@Override
	public ISipAudioManager getAudioManager() {
		return mAudioManager;
	}

	@Override
	public ISipMessagesManager getMassagesManager() {
		return mMessagesManager;
	}

	@Override
	public ISiplinkManager getSiplinkManager() {
		return mSiplinkManager;
	}

	@Override
	public ISipMwiManager getMwiManager() {
		return mMwiManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public SipServersManager getSipServersManager() {
		return mSipServersManager;
	}

	@Override
	public SipContactsSynchronizationManager getSipContactsSynchronizationManager() {
		return mSipContactsSynchronizationManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		return mAvatarManager;
	}

	@Override
	public AttachmentManager getAttachmentManager() {
		return mAttachmentManager;
	}

	@Override
	public SingleLoginManager getSingleLoginManager() {
		return mSingleLoginManager;
	}

	/**
	 * Holds no reference to the manager: the static handler set in startSipService() is its only
	 * link, and the broadcast action travels as msg.obj.
	 */
	public static class SipServiceReceiver extends BroadcastReceiver {
		public static Handler handler;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SipManager service broadcast received: " + intent);

			if (handler != null) {
				Message msg = handler.obtainMessage(0, intent.getAction());
				handler.sendMessage(msg);
			} else {
				Log.w("SipManager: no bind handler set");
			}
		}
	}

	@Override
	protected void onOpen() {
		Log.d("SipManager onOpen");

		// Registers the registration-state receiver before delegating to the base onOpen().
		registerSipManagerReceivers();

		super.onOpen();
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mIsTriggeredFromPushNotification;
	}

}
