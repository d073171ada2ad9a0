/*
 * Process-wide hub, kept in static fields, through which screens reach settings, the SIP manager
 * and the repositories. It places audio and video calls, retargets them to the right server and
 * restarts a push-started SIP manager before calling. It also tracks live screens and asks the
 * push service to register. onCreate must run first, because every static helper uses sContext.
 * SipStartListener registers the account when the manager is ready and runs a call left waiting in
 * sOnRegistered once registration succeeds.
 */
package com.dalromex.fonup;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalromex.fonup.callslog.CallsLogImpl;
import com.dalromex.fonup.callslog.CallsLogRecorder;
import com.dalromex.fonup.contacts.ContactsRepositoryImpl;
import com.dalromex.fonup.features.FeaturesManager;
import com.dalromex.fonup.features.IFeaturesManager;
import com.dalromex.fonup.messages.MessagesActivity;
import com.dalromex.fonup.messages.MessagesRepository;
import com.dalromex.fonup.push.PushNotificationActivity;
import com.dalromex.fonup.service.xmpp.IXmppManager;
import com.dalromex.fonup.service.xmpp.XmppManager;
import com.dalromex.fonup.settings.AndroidSettings;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipManager;
import com.dalromex.fonup.sip.SipServersManager;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VippieApplication extends Application {

	private static Context sContext;
	private static AndroidSettings sSettings;
	/**
	 * Every activity between its create and destroy, kept by ActivitiesTracker; read by
	 * isApplicationRunning and exitApp.
	 */
	private static final List<Activity> sActivities = new ArrayList<Activity>();
	private static final ArrayList<String> sLastRecievedMessageIDs = new ArrayList<String>();
	/**
	 * Set and cleared only by SipStartListener.onOpen and onClose; openSipManager uses it to
	 * choose between opening and restarting.
	 */
	private static boolean sSipManagerOpen;
	/**
	 * Run once the SIP account is registered (a call asked for while the manager restarts).
	 */
	private static Runnable sOnRegistered;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before anything else, since the settings and every static getter below depend on
		// it.
		sContext = getApplicationContext();
		sSettings = new AndroidSettings(sContext);
		// Registered here, before any screen is created, so sActivities sees every activity.
		registerActivityLifecycleCallbacks(new ActivitiesTracker());
		// Both listeners are attached once to the singleton managers for the life of the process:
		// one registers the account when ready, the other logs finished calls.
		getSipManager().registerListener(new SipStartListener());
		getSipManager().getCallManager().registerListener(new CallsLogRecorder());
	}

	public static Context getContext() {
		return sContext;
	}

	public static synchronized AndroidSettings getSettings() {
		// Rebuilt lazily after releaseSettings has dropped it; synchronized so two threads never
		// create two instances.
		if (sSettings == null) {
			sSettings = new AndroidSettings(sContext);
		}
		return sSettings;
	}

	public static synchronized void releaseSettings() {
		sSettings = null;
	}

	public static ISipManager getSipManager() {
		return SipManager.getInstance();
	}

	public static CallsLog getCallLog() {
		return CallsLogImpl.getInstance();
	}

	public static ContactsRepository getContactsRepository() {
		return ContactsRepositoryImpl.getInstance();
	}

	public static IMessagesRepository getMessagesRepository() {
		return MessagesRepository.getInstance();
	}

	public static IXmppManager getXmppManager() {
		return XmppManager.getInstance();
	}

	public static IFeaturesManager getFeaturesManager() {
		return FeaturesManager.getInstance();
	}

	public static ContentResolver getContentResolverStatic() {
		return sContext.getContentResolver();
	}

	public static AssetManager getAssetsManager() {
		return sContext.getAssets();
	}

	public static String getVippiePackageName() {
		return sContext.getPackageName();
	}

	/**
	 * @return the name of the phone book contact with this number, else the number without the
	 *         gateway prefix; null for null
	 */
	public static String getDisplayName(String name) {
		if (name == null) {
			return null;
		}
		// The gateway prefix is cut before the lookup, so a paid call to prefix+number finds the
		// same contact as the bare number, and the bare number is the fallback.
		if (name.startsWith(SipServersManager.GSM_CALL_PREFIX)) {
			name = name.substring(SipServersManager.GSM_CALL_PREFIX.length());
		}
		return getDisplayName(getContactsRepository().fetch(name, true), name);
	}

	public static String getDisplayName(Contact contact, String defaultName) {
		// A contact with a null or empty name counts as no contact.
		if (contact != null && !StringUtils.isNullOrEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return defaultName;
	}

	/**
	 * @return a copy of the uri with the host its user is called on: the gateway for paid calls,
	 *         else the server of the login's prefix or the own SIP server
	 */
	public static SipUri getProperDestinationHost(SipUri uri) {
		// The uri's user must not be null; startsWith would throw.
		String user = uri.getUser();
		String host;
		if (user.startsWith(SipServersManager.GSM_CALL_PREFIX)) {
			host = SipServersManager.GSM_CALL_SERVER;
		} else {
			host = SipServersManager.getServerForLogin(user);
			// A null or empty server for the login falls back to the configured SIP server.
			if (StringUtils.isNullOrEmpty(host)) {
				host = getSettings().getSipServer();
			}
		}
		return SipUri.create(uri, host);
	}

	/**
	 * @return the on-net login of a paid-call number when it has one, else the receiver itself
	 */
	public static SipUri changeToVippieCall(SipUri receiver) {
		String user = receiver.getUser();
		if (user.startsWith(SipServersManager.GSM_CALL_PREFIX)) {
			// The number after the prefix is normalised the same way as in contact synchronisation
			// before looking up its login.
			String number = SipContactsSynchronizationManager.prepareNumber(user.substring(SipServersManager.GSM_CALL_PREFIX.length()));
			String login = getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(number);
			if (login != null) {
				// The host is left empty; makeCall fills it through getProperDestinationHost.
				return SipUri.create(login, "", receiver.getDisplayName(), receiver.getParams());
			}
		}
		return receiver;
	}

	/**
	 * @param type 1 audio, 2 video
	 */
	public static void makeCall(Context context, SipUri uri, int type) {
		try {
			// Any type other than 2 places an audio call; failures are only logged, so the caller
			// gets no sign of them.
			getSipManager().getCallManager().makeCall(getProperDestinationHost(uri), type == 2);
		} catch (ISipCallsManager.SipCallsManagerException e) {
			Log.e("VippieApplication: call failed", e);
		}
	}

	public static void makeGsmCall(Context context, SipUri uri) {
		makeCall(context, uri, 1);
	}

	/**
	 * A SIP manager started by a push is restarted normally first; the call follows its
	 * registration.
	 */
	public static void makeCallFromPushNotification(final Context context, SipUri uri, final int type) {
		// The destination is resolved now, so the deferred call uses the same target after the
		// restart.
		final SipUri destination = getProperDestinationHost(uri);
		if (getSipManager().isStartedFromPushNotification()) {
			// Only one call can wait: a second request before registration replaces the first.
			sOnRegistered = new Runnable() {
				@Override
				public void run() {
					makeCall(context, destination, type);
				}
			};
			restartSipManager();
		} else {
			makeCall(context, destination, type);
		}
	}

	/**
	 * Answers a pushed call: the parked call rings on the call screen, where answering it takes it
	 * over (ParkingSipCall); unanswered, it ends after 30 s.
	 */
	public static void makeCallToParking(Context context, SipUri uri, String replacesHeader) {
		try {
			getSipManager().getCallManager().makeParkingCall(uri, replacesHeader);
		} catch (ISipCallsManager.SipCallsManagerException e) {
			Log.e("VippieApplication: parking call failed", e);
		}
	}

	public static void sendMessageWithLogin(Context context, SipUri uri) {
		Intent intent = new Intent(context, MessagesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Starting an activity from a non-activity context requires NEW_TASK; CLEAR_TOP reuses an
		// open messages screen.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("MESSAGES_TYPE", 0);
		intent.putExtra("EXTRA_ADDRESS", uri.getDisplayName());
		intent.putExtra("EXTRA_LOGIN", uri.getUser());
		context.startActivity(intent);
	}

	/**
	 * Opens the SIP manager in normal mode (a manager started by a push is restarted); the
	 * account is registered once the manager is ready.
	 */
	public static void openSipManager() {
		// Three cases: not open means open normally; open but started by a push means restart;
		// already open normally means nothing is done.
		if (!sSipManagerOpen) {
			getSipManager().open(false);
		} else if (getSipManager().isStartedFromPushNotification()) {
			restartSipManager();
		}
	}

	/**
	 * Registers the SIP account of the settings.
	 */
	public static void register() {
		AndroidSettings settings = getSettings();
		// The profile is built fresh from the settings on each call, so changed credentials or
		// server take effect at the next registration.
		SipProfile profile = new SipProfile();
		profile.userName = settings.getUserName();
		profile.password = settings.getPassword();
		profile.proxy = settings.getSipServer();
		profile.port = settings.getSipPort();
		profile.displayName = settings.getDisplayName();
		try {
			getSipManager().register(profile);
		} catch (ISipManager.SipManagerException e) {
			Log.e("VippieApplication: registration failed", e);
		}
	}

	public static void unregister() {
		try {
			getSipManager().unregister();
		} catch (ISipManager.SipManagerException e) {
			Log.e("VippieApplication: unregistration failed", e);
		}
	}

	public static void registerPushNotificationService() {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("sender", VersionManager.PUSH_C2DM_GOOGLE_ACCOUNT);
		startPushService(intent);
	}

	public static void unregisterPushNotificationService() {
		startPushService(new Intent("com.google.android.c2dm.intent.UNREGISTER"));
	}

	private static void startPushService(Intent intent) {
		intent.setPackage("com.google.android.gsf");
		// The empty broadcast PendingIntent identifies this app to the push service.
		intent.putExtra("app", PendingIntent.getBroadcast(sContext, 0, new Intent(), 0));
		try {
			sContext.startService(intent);
		} catch (Exception e) {
			// A missing push service or a refused start is only logged as a warning, so the app
			// runs without push.
			Log.w("VippieApplication: push service not available: " + e);
		}
	}

	/**
	 * @return ids of messages already shown from a push
	 */
	public static ArrayList<String> getLastRecievedMessageIDs() {
		// Returns the live shared list, not a copy; changes made by callers affect every other
		// reader.
		return sLastRecievedMessageIDs;
	}

	public static void removeLastRecievedMessageID(String id) {
		sLastRecievedMessageIDs.remove(id);
	}

	/**
	 * @return whether a screen of the app other than the push pop-up exists
	 */
	public static boolean isApplicationRunning() {
		// An empty list, or one holding only push pop-ups, gives false.
		for (Activity activity : sActivities) {
			if (!(activity instanceof PushNotificationActivity)) {
				return true;
			}
		}
		return false;
	}

	public static boolean internetConnectionAvailable() {
		ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Closes the SIP manager and all screens.
	 */
	public static void exitApp() {
		getSipManager().close();
		// The loop runs over a copy, because finishing leads to onActivityDestroyed removing
		// entries from sActivities.
		for (Activity activity : new ArrayList<Activity>(sActivities)) {
			activity.finish();
		}
	}

	public static void restartSipManager() {
		// Closing and reopening in normal mode (false) ends push-started mode; onReady then
		// registers again.
		getSipManager().close();
		getSipManager().open(false);
	}

	/**
	 * Only creation and destruction matter; the other callbacks are left empty on purpose.
	 */
	private static class ActivitiesTracker implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			sActivities.add(activity);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			sActivities.remove(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}

	/**
	 * Registers the account when the SIP manager is ready and places a call waiting for the
	 * registration.
	 */
	private static class SipStartListener implements ISipManager.SipManagerListener {
		@Override
		public void onRegistrationStarted(ISipManager manager) {
		}

		@Override
		public void onRegistrationResult(ISipManager manager, int status, int lastStatus, String regStateInfo) {
			// 200 is a successful registration; the other statuses never init the servers manager
			// or run a waiting call.
			if (status == 200) {
				// once registered, so that a move to the login's own server can register again
				manager.getSipServersManager().init(manager.isStartedFromPushNotification());
			}
			if (status == 200 && sOnRegistered != null) {
				// The field is cleared before the call runs, so a later registration, or one
				// started from inside the call, cannot run it twice.
				Runnable onRegistered = sOnRegistered;
				sOnRegistered = null;
				onRegistered.run();
			}
		}

		@Override
		public void onReady(ISipManager manager) {
			// An unregistered install has no account to register yet.
			if (getSettings().isRegistered()) {
				register();
			}
		}

		@Override
		public void onOpen(ISipManager manager) {
			sSipManagerOpen = true;
		}

		@Override
		public void onClose(ISipManager manager) {
			sSipManagerOpen = false;
		}
	}
}
