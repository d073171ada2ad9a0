/*
 * Stand-in for the phone: the device and its system, played by Robolectric. It starts the app as a phone
 * does (the Application class, then the launcher activity of the manifest), keeps the activity stack and
 * the services, delivers results, prints what the screen shows and acts out commands:
 *   tap <id>[#n] | hold <id>[#n] | slide <id> <id> | type <id> <text> | item <list or text field id> <position> | select <id> <position>
 *   back | menu <item id> | open <uri or activity class> | sms <from> <text> | wait <seconds> | volume up|down (the volume keys)
 *   ring <from> [video] | hangup | answer [code] | answers <code|none> | holds | resumes | video | message <from> <text> | mwi <body>
 *   share <uri>   (another app shares this file into the app: ACTION_SEND with EXTRA_STREAM)
 *   presence <login> open|closed [note]   (the far end, through the SIP engine stand-in, see FarEnd)
 *   contact <number>[,<number>...] <name>   (the user adds a contact with the phone's own contacts app)
 *   pick <uri>   (the app outside that the last intent opened, e.g. the contact picker, returns this uri)
 *   push <key>=<value> ... (a C2DM push reaches the app: the push service's stand-in) | notification [<words>] (tap the last one showing them)
 * Run by the README's start command through PhoneSession; tests use it directly.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as a device would. start() resets process state and launches
 * the launcher activity, and act() turns a command line into a user, system or far-end action.
 * settle() loops over the main looper, queued SMS, services, the SIP engine, surfaces, started
 * activities and finishing ones. Activities live in mStack, a single list, and screen() prints the
 * top one with its dialogs, popups, toasts, notifications and queued events.
 */
public class Phone {

	/** SMS that the outside world (the replacement servers) sends to this phone: {from, text}. */
	public static final ConcurrentLinkedQueue<String[]> SMS_OUTBOX = new ConcurrentLinkedQueue<String[]>();
	/** Lines that the outside world shows the user (e-mails, for instance). */
	public static final ConcurrentLinkedQueue<String> NOTICES = new ConcurrentLinkedQueue<String>();

	private static class Record {
		ActivityController<? extends Activity> controller;
		Record caller;
		Intent requestIntent;
		boolean stopped;
	}

	private final Application mApp;
	private final List<Record> mStack = new ArrayList<Record>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private int mToastsSeen;
	private final List<View> mSurfaces = new ArrayList<View>();
	private final StringBuilder mEvents = new StringBuilder();
	private Record mOutsideCaller;
	private Intent mOutsideIntent;
	private final Set<Notification> mNotificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

	private Phone() {
		mApp = RuntimeEnvironment.getApplication();
		mToastsSeen = shadowOf(mApp).getShownToasts().size();
	}

	/** The app's singletons (field sInstance unless named after '#'): a phone starts each app process with none of them. */
	private static final String[] SINGLETONS = { "com.dalromex.fonup.sip.SipManager", "com.dalromex.fonup.callslog.CallsLogImpl",
			"com.dalromex.fonup.features.FeaturesManager", "com.dalromex.fonup.contacts.ContactsRepositoryImpl",
			"com.dalromex.fonup.service.xmpp.XmppManager", "com.dalromex.fonup.VippieDatabase",
			"com.dalromex.fonup.messages.MessagesRepository", "com.dalromex.fonup.util.camera.VippieCameraFactory",
			"com.jalvatra.webrtc.VideoEngineWrapperJNI", "com.dalromex.fonup.facebook.FacebookUtility#mFacebookUtility" };

	/**
	 * A device restarts an app in a fresh process, with every class loaded anew. Here only the
	 * fields listed in SINGLETONS are reset, along with the statics of the Application class and
	 * of the classes in PROCESS_STATE, and all other static state carries over.
	 */
	private static void newProcess() {
		for (String name : SINGLETONS) {
			try {
				String[] field = (name + "#sInstance").split("#");
				Field f = Class.forName(field[0]).getDeclaredField(field[1]);
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
				throw new IllegalStateException(name, e);
			}
		}
		// the Application class's own statics and the other process state start empty too, and the
		// Application is created again
		Application app = RuntimeEnvironment.getApplication();
		try {
			clearStatics(app.getClass());
			for (String name : PROCESS_STATE) {
				clearStatics(Class.forName(name));
			}
			Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
			callbacks.setAccessible(true);
			((Collection<?>) callbacks.get(app)).clear();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		app.onCreate();
	}

	/** Classes whose static fields hold process state (the SIP stack's front, the bound service, the servers list, the camera in use). */
	private static final String[] PROCESS_STATE = { "com.dalromex.fonup.service.pjsip.PJSIPManager", "com.dalromex.fonup.sip.SipManager",
			"com.dalromex.fonup.sip.SipServersManager", "com.dalromex.fonup.util.WifiLockHelper",
			"com.dalromex.fonup.util.camera.VippieCameraFactory" };

	/** Empties the collections in the class's static fields and sets its other non-final ones to their defaults. */
	private static void clearStatics(Class<?> cls) throws IllegalAccessException {
		// Static initialisers do not rerun as they would in a new process: collections are emptied
		// in place, and a final field holding anything but a collection keeps its old object.
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m)) {
				continue;
			}
			f.setAccessible(true);
			if (f.get(null) instanceof Collection) {
				((Collection<?>) f.get(null)).clear();
			} else if (!Modifier.isFinal(m)) {
				f.set(null, f.getType() == boolean.class ? Boolean.FALSE : f.getType().isPrimitive() ? (Object) 0 : null);
			}
		}
	}

	/** Starts the app from its launcher icon. */
	public static Phone start() {
		WebServers.start();
		// the phone plays every sound it is given (each lasts a second)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// its call volume, as a phone comes: the middle of the scale (a call is never silent)
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		newProcess();
		// as on a phone, unbinding a service does not tell the app it disconnected
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		ContactsProvider.install();
		PhoneCamera.install();
		Phone phone = new Phone();
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setPackage(phone.mApp.getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		phone.launch(launch, null);
		phone.settle();
		return phone;
	}

	/** Adds a contact to the phone book with the phone's own contacts app: a name and numbers (mobile, home, work, other); returns its id. */
	public long addContact(String name, String... numbers) {
		return ContactsProvider.add(mApp.getContentResolver(), name, numbers);
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	public List<Activity> activities() {
		List<Activity> list = new ArrayList<Activity>();
		for (Record r : mStack) {
			list.add(r.controller.get());
		}
		return list;
	}

	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = mServices.get(cls.getName());
		return c == null ? null : c.get();
	}

	// ----------------------------------------------------------------------------------------- system

	private ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		List<ResolveInfo> infos = mApp.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : infos) {
			if (mApp.getPackageName().equals(info.activityInfo.packageName)) {
				return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Record caller) {
		ComponentName component = resolve(intent);
		// Only the app's own activities are started. An intent that resolves elsewhere is logged
		// and remembered for pick, where a device would start the other app or offer a chooser.
		if (component == null) {
			mEvents.append("(the system opens outside the app: ").append(intent).append(" ").append(intent.toUri(0)).append(")\n");
			mOutsideCaller = caller;
			mOutsideIntent = intent;
			return;
		}
		Class<? extends Activity> cls;
		ActivityInfo info;
		try {
			cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			info = mApp.getPackageManager().getActivityInfo(component, 0);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start " + component, e);
		}
		// All activities share one stack, and FLAG_ACTIVITY_NEW_TASK and task affinities are not
		// applied, unlike Android, which keeps a stack per task.
		Record top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (mStack.get(i).controller.get().getClass() == cls) {
					while (mStack.size() - 1 > i) {
						remove(mStack.get(mStack.size() - 1), false);
					}
					Record found = mStack.get(i);
					if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TOP && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
						remove(found, false);
					} else {
						resumeTop();
						found.controller.newIntent(intent);
						return;
					}
					break;
				}
			}
			top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		}
		// singleTask is treated as singleTop here, so only an instance on top is reused. On a
		// device, an existing singleTask instance anywhere in its task is brought forward and the
		// activities above it are destroyed.
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if (top != null && singleTop && top.controller.get().getClass() == cls) {
			top.controller.pause();
			top.controller.newIntent(intent);
			top.controller.resume();
			return;
		}
		if (top != null && !top.stopped) {
			top.controller.pause();
		}
		Record record = new Record();
		record.caller = caller;
		record.requestIntent = intent;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && caller != null) {
			record.caller = caller.caller;
			record.requestIntent = caller.requestIntent;
		}
		intent.setComponent(component);
		record.controller = Robolectric.buildActivity(cls, intent);
		mStack.add(record);
		record.controller.setup();
		shown(record, true);
		if (top != null && !top.stopped) {
			shown(top, false);
			top.controller.stop();
			top.stopped = true;
		}
	}

	/**
	 * The window manager shows or hides the activity's window (Robolectric leaves every window hidden); a
	 * shown window is measured once more, as a phone's first frames do (Robolectric measures once).
	 */
	private void shown(Record record, boolean visible) {
		View decor = record.controller.get().getWindow().getDecorView();
		ViewRootImpl root = decor.getViewRootImpl();
		if (root != null) {
			root.dispatchAppVisibility(visible);
		}
		if (visible) {
			forceLayout(decor);
			decor.requestLayout();
		}
		// as on a phone, a window's surfaces are destroyed when it hides, before its activity stops or is destroyed
		for (View v : new ArrayList<View>(mSurfaces)) {
			if (!visible && v.getRootView() == decor) {
				destroySurface(v);
			}
		}
	}

	private static void forceLayout(View v) {
		v.forceLayout();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				forceLayout(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private void resumeTop() {
		if (mStack.isEmpty()) {
			return;
		}
		Record top = mStack.get(mStack.size() - 1);
		if (top.stopped) {
			top.controller.restart().resume();
			top.stopped = false;
			shown(top, true);
		} else {
			top.controller.resume();
		}
	}

	private void remove(Record record, boolean deliverResult) {
		boolean wasTop = mStack.get(mStack.size() - 1) == record;
		// Here the finishing activity is stopped and destroyed before the one beneath resumes. On
		// a device the one beneath resumes first, right after the finishing one's onPause, and
		// only then is the finishing one stopped and destroyed.
		if (!record.stopped) {
			record.controller.pause();
			shown(record, false);
			record.controller.stop();
		}
		record.controller.destroy();
		mStack.remove(record);
		if (deliverResult && record.caller != null && mStack.contains(record.caller)) {
			ShadowActivity finished = shadowOf(record.controller.get());
			try {
				shadowOf(record.caller.controller.get()).receiveResult(record.requestIntent, finished.getResultCode(), finished.getResultIntent());
			} catch (RuntimeException e) {
				// started without a request code: no result is due
			}
		}
		if (wasTop) {
			resumeTop();
		}
	}

	private boolean startServices() {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			changed = true;
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					continue;
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			ServiceController<? extends Service> c = mServices.get(component.getClassName());
			boolean running = c != null;
			if (c == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
					c = Robolectric.buildService(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				mServices.put(component.getClassName(), c);
				c.create();
				shadowOf(mApp).setComponentNameAndServiceForBindService(component, c.get().onBind(intent));
			}
			// Robolectric lists each bindService among the started services: binding a running service starts nothing
			if (!running || intent.getAction() != null) {
				// Every start passes start id 1, where a device counts start ids up with each
				// start of a running service.
				c.withIntent(intent).startCommand(0, 1);
			}
		}
		while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
			changed = true;
			ComponentName component = intent.getComponent();
			// A stopped service is destroyed even while the app is bound to it, whereas a device
			// keeps a bound service alive until its last client unbinds.
			ServiceController<? extends Service> c = component == null ? null : mServices.remove(component.getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		// as on a phone, a service that stops itself is destroyed too
		for (String name : new ArrayList<String>(mServices.keySet())) {
			if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
				mServices.remove(name).destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** Lets the app run until nothing more happens: the main thread, started activities and services, results. */
	public void settle() {
		// quiet for 150 ms and 15 rounds: on a loaded machine, threads that wait for the processor get their turn
		long quietSince = System.currentTimeMillis();
		int quietRounds = 0;
		while (quietRounds < 15 || System.currentTimeMillis() - quietSince < 150) {
			boolean changed = false;
			ShadowLooper.idleMainLooper();
			dropRepeatedReceivers();
			String[] sms;
			while ((sms = SMS_OUTBOX.poll()) != null) {
				deliverSms(sms[0], sms[1]);
				changed = true;
			}
			changed |= startServices();
			changed |= ShadowPJSIPWrapper.settle();
			changed |= surfaces();
			Intent started = shadowOf(mApp).getNextStartedActivity();
			if (started != null) {
				Record caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
				launch(started, caller);
				changed = true;
			}
			for (Record r : new ArrayList<Record>(mStack)) {
				if (r.controller.get().isFinishing()) {
					remove(r, true);
					changed = true;
				}
			}
			if (changed || appThreadRuns()) {
				quietSince = System.currentTimeMillis();
				quietRounds = 0;
			} else {
				quietRounds++;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * As on a phone (Android 11 and later), registering a receiver again with an equal filter in the same
	 * context adds nothing; Robolectric would deliver each broadcast once per registration.
	 */
	public static void dropRepeatedReceivers() {
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		List<ShadowApplication.Wrapper> receivers = ReflectionHelpers.getField(instrumentation, "registeredReceivers");
		synchronized (receivers) {
			for (int i = receivers.size() - 1; i > 0; i--) {
				ShadowApplication.Wrapper w = receivers.get(i);
				for (int j = 0; j < i; j++) {
					ShadowApplication.Wrapper earlier = receivers.get(j);
					if (earlier.broadcastReceiver == w.broadcastReceiver && earlier.context == w.context
							&& IntentFilter.filterEquals(earlier.intentFilter, w.intentFilter)) {
						receivers.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * True while a thread of the app's own code runs or waits for a lock (a request on its way, for instance), or the
	 * web servers answer one; sleeping or waiting ones do not count.
	 */
	private static boolean appThreadRuns() {
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		int n = Thread.enumerate(threads);
		for (int i = 0; i < n; i++) {
			String name = threads[i].getClass().getName();
			Thread.State state = threads[i].getState();
			if ((name.startsWith("com.dalromex.") || name.startsWith("com.jalvatra.") || WebServers.REQUEST.equals(threads[i].getName()))
					&& (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	/** Surfaces of shown SurfaceViews: made when one shows, destroyed when it hides (Robolectric makes none). */
	private boolean surfaces() {
		List<View> shown = new ArrayList<View>();
		for (View root : roots()) {
			collectSurfaces(root, shown);
		}
		boolean changed = false;
		for (View v : shown) {
			if (!mSurfaces.contains(v)) {
				mSurfaces.add(v);
				SurfaceHolder holder = ((SurfaceView) v).getHolder();
				for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
					c.surfaceCreated(holder);
					c.surfaceChanged(holder, PixelFormat.RGB_565, v.getWidth(), v.getHeight());
				}
				changed = true;
			}
		}
		for (View v : new ArrayList<View>(mSurfaces)) {
			if (!shown.contains(v)) {
				destroySurface(v);
				changed = true;
			}
		}
		return changed;
	}

	private void destroySurface(View v) {
		mSurfaces.remove(v);
		SurfaceHolder holder = ((SurfaceView) v).getHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
			c.surfaceDestroyed(holder);
		}
	}

	private static void collectSurfaces(View v, List<View> found) {
		if (v instanceof SurfaceView && v.isShown()) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectSurfaces(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	/** Lets time pass on the phone's clock (timers, delayed posts), then settles; the app's own threads and timers see it pass too. */
	public void waitFor(long millis) {
		long start = System.currentTimeMillis();
		long step = Math.min(millis, 500);
		for (long done = 0; done < millis; done += step) {
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
			settle();
			while (System.currentTimeMillis() < start + done + step) {
				settle();
			}
		}
	}

	/** Settles until the screen shows the text (an answer that a worker thread brings, say); returns the screens seen. */
	public String until(String text) {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 20000;
		while (seen.indexOf(text) < 0 && System.currentTimeMillis() < end) {
			settle();
			seen.append(screen());
		}
		return seen.toString();
	}

	// ---------------------------------------------------------------------------------------- the user

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		// Only the latest popup window is checked, though a device can show several at once.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null) {
				roots.add(0, d.getWindow().getDecorView());
			}
		}
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null) {
			roots.add(0, popup.getContentView());
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	private int idOf(String name) {
		int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
		if (id == 0) {
			id = mApp.getResources().getIdentifier(name, "id", "android");
		}
		return id;
	}

	private static void collect(View v, int id, List<View> found) {
		if (v.getId() == id && v.isShown()) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), id, found);
			}
		}
	}

	/** The shown view with this id name ("name" or "name#n" for the n-th, from 0). */
	public View find(String name) {
		int index = 0;
		int hash = name.indexOf('#');
		if (hash > 0) {
			index = Integer.parseInt(name.substring(hash + 1));
			name = name.substring(0, hash);
		}
		int id = idOf(name);
		if (id == 0) {
			throw new IllegalArgumentException("no such id: " + name);
		}
		for (View root : roots()) {
			List<View> found = new ArrayList<View>();
			collect(root, id, found);
			if (found.size() > index) {
				return found.get(index);
			}
		}
		throw new IllegalArgumentException("not on the screen: " + name);
	}

	/** Acts out one command line; returns the screen after it. */
	public String act(String line) {
		String[] w = line.trim().split("\\s+", 3);
		String cmd = w[0];
		if (cmd.isEmpty() || cmd.startsWith("#")) {
			return screen();
		}
		if ("tap".equals(cmd)) {
			touch(find(w[1]));
		} else if ("slide".equals(cmd)) {
			slide(find(w[1]), find(w[2]));
		} else if ("hold".equals(cmd)) {
			// performLongClick acts at once, with no touch events or time held, so the view's
			// touch listeners see nothing.
			find(w[1]).performLongClick();
		} else if ("type".equals(cmd)) {
			View v = find(w[1]);
			// The whole text is set in one call, with no key events or input-method edits, so text
			// watchers see a single change where typing on a device brings several.
			v.requestFocus();
			((TextView) v).setText(w.length > 2 ? w[2] : "");
		} else if ("item".equals(cmd) && find(w[1]) instanceof AutoCompleteTextView) {
			// a suggestion in the text field's drop-down
			((AutoCompleteTextView) find(w[1])).setListSelection(Integer.parseInt(w[2]));
			((AutoCompleteTextView) find(w[1])).performCompletion();
		} else if ("item".equals(cmd)) {
			AdapterView<?> list = (AdapterView<?>) find(w[1]);
			int position = Integer.parseInt(w[2]);
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else if ("select".equals(cmd)) {
			((AdapterView<?>) find(w[1])).setSelection(Integer.parseInt(w[2]));
		} else if ("back".equals(cmd)) {
			// Back is delivered by calling onBackPressed directly, not as a KEYCODE_BACK key
			// event, so an activity's dispatchKeyEvent or onKeyDown does not see it as it would on
			// a device.
			Dialog dialog = shownDialog();
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				top().onBackPressed();
			}
		} else if ("menu".equals(cmd)) {
			shadowOf(top()).clickMenuItem(idOf(w[1]));
		} else if ("open".equals(cmd)) {
			// a link, or an activity of the app named by its class
			Intent intent = w[1].contains(":") ? new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])) : new Intent().setClassName(mApp.getPackageName(), w[1]);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launch(intent, null);
		} else if ("share".equals(cmd)) {
			// another app shares a file into this one, typed by its extension
			Intent intent = new Intent(Intent.ACTION_SEND).setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(w[1])));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(w[1]));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launch(intent, null);
		} else if ("sms".equals(cmd)) {
			deliverSms(w[1], w.length > 2 ? w[2] : "");
		} else if ("pick".equals(cmd)) {
			shadowOf(mOutsideCaller.controller.get()).receiveResult(mOutsideIntent, Activity.RESULT_OK, new Intent(null, Uri.parse(w[1])));
		} else if ("contact".equals(cmd)) {
			addContact(w[2], w[1].split(","));
		} else if ("wait".equals(cmd)) {
			waitFor((long) (Double.parseDouble(w[1]) * 1000));
		} else if ("volume".equals(cmd)) {
			// the phone's volume keys, then its volume panel shows the call volume
			int key = "up".equals(w[1]) ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			mEvents.append("(call volume: ").append(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL)).append(")\n");
		} else if ("push".equals(cmd)) {
			push(line.trim().substring(4));
		} else if ("notification".equals(cmd)) {
			Notification tapped = null;
			for (Notification n : shadowOf(notifications()).getAllNotifications()) {
				if (w.length == 1 || notificationText(n).contains(line.trim().substring(13))) {
					tapped = n;
				}
			}
			if (tapped == null) {
				throw new IllegalArgumentException("no such notification: " + line);
			}
			try {
				tapped.contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		} else if (!FarEnd.act(w)) {
			throw new IllegalArgumentException("unknown command: " + line);
		}
		settle();
		return screen();
	}

	/** A finger's slide from the centre of one view to the centre of another, the screen laid out at each step. */
	public static void slide(View from, View to) {
		View root = from.getRootView();
		int[] a = new int[2];
		int[] b = new int[2];
		from.getLocationInWindow(a);
		to.getLocationInWindow(b);
		float x = a[0] + from.getWidth() / 2f;
		float y = a[1] + from.getHeight() / 2f;
		float dx = (b[0] + to.getWidth() / 2f - x) / 10;
		float dy = (b[1] + to.getHeight() / 2f - y) / 10;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i <= 12; i++) {
			int step = Math.min(i, 10);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(now, now + i * 20, action, x + dx * step, y + dy * step, 0);
			root.dispatchTouchEvent(e);
			e.recycle();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** A finger's tap on the view's centre: a touch down and up, as the screen delivers them. */
	public static void touch(View v) {
		long now = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		float y = v.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		// The events go straight to the view, in its own coordinates, so its parents never see or
		// intercept them. A device's screen dispatches them through the window's root view.
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	private Dialog shownDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	// ----------------------------------------------------------------------------------------- push

	/** Delivers a C2DM push as Google's push service does: "key=value ..." become its extras. */
	public void push(String pairs) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.addCategory(mApp.getPackageName());
		intent.setPackage(mApp.getPackageName());
		String key = null;
		for (String word : pairs.trim().split("\\s+")) {
			int eq = word.indexOf('=');
			if (eq > 0) {
				key = word.substring(0, eq);
				intent.putExtra(key, word.substring(eq + 1));
			} else if (key != null) {
				intent.putExtra(key, intent.getStringExtra(key) + " " + word);
			}
		}
		mApp.sendBroadcast(intent);
		mEvents.append("(push: ").append(pairs.trim()).append(")\n");
		ShadowLooper.idleMainLooper();
	}

	private static String notificationText(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private NotificationManager notifications() {
		return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// ------------------------------------------------------------------------------------------ SMS

	/** Delivers an SMS as the phone's radio does: an SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU. */
	public void deliverSms(String from, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { deliverPdu(from, text) });
		intent.putExtra("format", "3gpp");
		mApp.sendBroadcast(intent);
		mEvents.append("(SMS from ").append(from).append(": ").append(text).append(")\n");
		ShadowLooper.idleMainLooper();
	}

	private static byte[] pack7(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int acc = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++) {
			// Each character is packed by its low seven bits as it stands. There is no mapping to
			// the GSM 7-bit alphabet, which puts some signs such as @ at other codes, and no UCS-2
			// for text outside it.
			acc |= (s.charAt(i) & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			out.write(acc & 0xff);
		}
		return out.toByteArray();
	}

	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER
		if (from.matches("\\+?\\d+")) {
			String digits = from.replace("+", "");
			pdu.write(digits.length());
			pdu.write(from.startsWith("+") ? 0x91 : 0x81);
			for (int i = 0; i < digits.length(); i += 2) {
				int lo = digits.charAt(i) - '0';
				int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
				pdu.write(hi << 4 | lo);
			}
		} else {
			byte[] address = pack7(from);
			pdu.write((from.length() * 7 + 3) / 4);
			pdu.write(0xd0); // alphanumeric
			pdu.write(address, 0, address.length);
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit
		// Every message carries this same fixed service-centre timestamp, where a network stamps
		// the time the service centre received it.
		byte[] time = { 0x62, 0x21, 0x51, 0x22, 0x00, 0x00, 0x00 };
		pdu.write(time, 0, time.length);
		byte[] body = pack7(text);
		pdu.write(text.length());
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	// ---------------------------------------------------------------------------------------- screen

	/** What the screen shows: the activity, each shown view with an id or text, dialogs, new toasts. */
	public String screen() {
		StringBuilder sb = new StringBuilder(mEvents);
		mEvents.setLength(0);
		String notice;
		while ((notice = NOTICES.poll()) != null) {
			sb.append("(").append(notice).append(")\n");
		}
		List<Toast> toasts = shadowOf(mApp).getShownToasts();
		if (toasts.size() > mToastsSeen) {
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		mToastsSeen = toasts.size();
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			if (mNotificationsSeen.add(n)) {
				sb.append("notification: ").append(notificationText(n)).append('\n');
			}
		}
		Activity top = top();
		sb.append("== ").append(top == null ? "(no activity: the app is closed)" : top.getClass().getName()).append('\n');
		for (View root : roots()) {
			if (top == null || root != top.getWindow().getDecorView()) {
				sb.append("-- window on top:\n");
			}
			print(root, sb, "  ");
		}
		return sb.toString();
	}

	private void print(View v, StringBuilder sb, String indent) {
		if (!v.isShown()) {
			return;
		}
		String name = null;
		if (v.getId() != View.NO_ID) {
			try {
				// the framework's own ids are shown only on texts (a dialog's message and buttons)
				if (v instanceof TextView || mApp.getPackageName().equals(v.getResources().getResourcePackageName(v.getId()))) {
					name = v.getResources().getResourceEntryName(v.getId());
				}
			} catch (RuntimeException e) {
				name = null;
			}
		}
		String text = null;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			text = t == null ? "" : t.toString();
			if (text.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) {
				text = "[" + ((EditText) v).getHint() + "]";
			}
		} else if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
			text = ((Spinner) v).getSelectedItem().toString();
		}
		if (name != null || (text != null && !text.isEmpty())) {
			sb.append(indent).append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName());
			if (text != null) {
				sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
			}
			if (!v.isEnabled()) {
				sb.append(" (disabled)");
			}
			if (v instanceof ImageView) {
				// the app's picture shown, by its resource name
				Drawable d = ((ImageView) v).getDrawable();
				int res = d != null ? shadowOf(d).getCreatedFromResId() : v.getBackground() != null ? shadowOf(v.getBackground()).getCreatedFromResId() : -1;
				if (res > 0 && mApp.getPackageName().equals(v.getResources().getResourcePackageName(res))) {
					sb.append(" [").append(v.getResources().getResourceEntryName(res)).append(']');
				}
			}
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), sb, indent);
			}
		}
	}
}
