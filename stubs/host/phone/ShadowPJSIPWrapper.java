/*
 * Stand-in for the native SIP stack behind com.jalvatra.pjsipwrapper.PJSIPWrapper (a Robolectric
 * shadow of its natives) and for the SIP server and far end it talks to: accounts register with
 * 200, calls ring (180) and are answered (200, confirmed, media active), hold and unhold move the
 * media state, hang-ups end calls (6), messages are acknowledged (200). Every event comes from the
 * engine's own thread after the call that caused it has returned. The far end's hooks (ring,
 * hangup, answer, hold, video offer, message, mwi, info, presence) are acted by FarEnd and tests.
 */
package phone;

import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PJSIPWrapper.class)
public class ShadowPJSIPWrapper {

	private static int sAnswerCode = 200;
	private static int sRegisterCode = 200;
	/** The test (its Application) the engine's state belongs to. */
	private static Object sTest;
	/** What the far end received: "dtmf <id> <digits>", "info <uri> <body>", "message <uri> <text>", "transfer <id> <uri>", "parking <uri> <replaces>", "answer <id> <code>", "register <registrar uri>". */
	public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());
	/** The codec priorities the stack was given. */
	public static final Map<String, Integer> CODECS = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

	private static class Call {
		String uri;
		boolean video;
		boolean incoming;
		int state;
	}

	private static volatile PJSIPWrapper.PJSIPListener sListener;
	private static ExecutorService sEngine = engine();
	private static final AtomicInteger PENDING = new AtomicInteger();
	private static final AtomicInteger DELIVERED = new AtomicInteger();
	private static final Map<Integer, String> ACCOUNTS = new LinkedHashMap<Integer, String>();
	private static final Map<Integer, Call> CALLS = new LinkedHashMap<Integer, Call>();
	private static int sNextId;
	private static String sUser = "";
	private static String sHost = "sip.example";
	/** The resource list of the user's contacts that the phone subscribed to, null before. */
	private static volatile String sPresenceList;

	/**
	 * Robolectric runs no @Resetter of a shadow named in robolectric.properties, so the engine and the far
	 * end start afresh when a new test (a new Application) first reaches them.
	 */
	private static synchronized void newTest() {
		if (sTest == RuntimeEnvironment.getApplication()) {
			return;
		}
		sTest = RuntimeEnvironment.getApplication();
		ShadowAudioEngineWrapperJNI.reset();
		ShadowVideoEngineWrapperJNI.reset();
		sEngine.shutdownNow();
		sEngine = engine();
		PENDING.set(0);
		sListener = null;
		ACCOUNTS.clear();
		CALLS.clear();
		RECEIVED.clear();
		sPresenceList = null;
		CODECS.clear();
		sAnswerCode = 200;
		sRegisterCode = 200;
	}

	private static ExecutorService engine() {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "SIP engine");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Queues an event for the engine's thread: {name, args...}. */
	private static void emit(final Object... e) {
		PENDING.incrementAndGet();
		sEngine.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(10);
					deliver(e);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				} finally {
					PENDING.decrementAndGet();
				}
			}
		});
	}

	private static void deliver(Object[] e) {
		PJSIPWrapper.PJSIPListener l = sListener;
		if (l == null) {
			return;
		}
		int i = e.length > 1 && e[1] instanceof Integer ? (Integer) e[1] : 0;
		String name = (String) e[0];
		if ("reg".equals(name)) {
			l.onRregState(i, (Integer) e[2], (String) e[3]);
		} else if ("state".equals(name)) {
			synchronized (ShadowPJSIPWrapper.class) {
				Call c = CALLS.get(i);
				if (c != null) {
					c.state = (Integer) e[2];
				}
			}
			if ((Integer) e[2] == 6) {
				ShadowVideoEngineWrapperJNI.video(i, false);
			}
			l.onCallState(i, (Integer) e[2], (Integer) e[3], (String) e[4]);
		} else if ("media".equals(name)) {
			l.onCallAudioMediaState(i, (Integer) e[2]);
		} else if ("video".equals(name)) {
			ShadowVideoEngineWrapperJNI.video(i, (Integer) e[2] == 1);
			l.onCallVideoMediaState(i, (Integer) e[2]);
		} else if ("offer".equals(name)) {
			l.onCallRemoteVideoOfferCallback(i);
		} else if ("incoming".equals(name)) {
			l.onIncomingCall(i, (String) e[2], (Boolean) e[3]);
		} else if ("pager".equals(name)) {
			l.onPager((String) e[1], "text/plain", (String) e[2], (String) e[3]);
		} else if ("pagerStatus".equals(name)) {
			l.onPagerStatus((String) e[1], (String) e[2], 200);
		} else if ("mwi".equals(name)) {
			l.onMWI(i, (String) e[2]);
		} else if ("info".equals(name)) {
			l.onInfoCallback((String) e[1]);
		} else if ("rlmi".equals(name)) {
			l.onRlmiNotifyCallback("multipart/related;type=\"application/rlmi+xml\";boundary=rlmi", (String) e[1]);
		}
		DELIVERED.incrementAndGet();
	}

	/** Waits until the engine has delivered its queued events; true if it delivered any since the last call. */
	public static boolean settle() {
		newTest();
		long until = System.currentTimeMillis() + 5000;
		while (PENDING.get() > 0 && System.currentTimeMillis() < until) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return DELIVERED.getAndSet(0) > 0;
	}

	private static String userOf(String uri) {
		String s = uri.replaceAll(".*<", "").replaceFirst("^sip:", "");
		return s.replaceAll("[@;>].*", "");
	}

	private static synchronized int newCall(String uri, boolean video, boolean incoming) {
		Call c = new Call();
		c.uri = uri;
		c.video = video;
		c.incoming = incoming;
		int id = sNextId++;
		CALLS.put(id, c);
		return id;
	}

	private static void confirm(int id, boolean video) {
		emit("state", id, 4, 200, "OK");
		emit("state", id, 5, 200, "OK");
		emit("media", id, 1);
		if (video) {
			emit("video", id, 1);
		}
	}

	private static void refuse(int id, int code) {
		emit("state", id, 6, code, code == 486 ? "Busy Here" : code == 402 ? "Payment Required" : "Declined");
	}

	// -------------------------------------------------------------------------------------- the stack

	@Implementation
	protected static void setListener(PJSIPWrapper.PJSIPListener listener) {
		newTest();
		sListener = listener;
	}

	@Implementation
	protected static int create() {
		return 0;
	}

	@Implementation
	protected static int init(Context context, int transport, String srv, boolean presence, boolean push, boolean flag) {
		return 0;
	}

	@Implementation
	protected static int main() {
		return 0;
	}

	@Implementation
	protected static synchronized int release() {
		ACCOUNTS.clear();
		CALLS.clear();
		return 0;
	}

	@Implementation
	protected static void setAEC(int echoTail, int mode) {
	}

	@Implementation
	protected static void setOutboundProxy(String uri) {
	}

	@Implementation
	protected static void setStunServer(String server) {
	}

	@Implementation
	protected static void setIceEnabled(boolean enabled) {
	}

	@Implementation
	protected static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
	}

	@Implementation
	protected static void setTransportSecurity(int transportStream, int secureSignalMode, String zrtpFile) {
	}

	@Implementation
	protected static void setUserAgent(String userAgent) {
	}

	@Implementation
	protected static synchronized int registerAccount(String fromURI, String regURI, String authRealm, String authUser, String password, String proxyURI, boolean register, boolean allowContactRewrite, boolean push, String sipInstance) {
		int id = sNextId++;
		ACCOUNTS.put(id, fromURI);
		RECEIVED.add("register " + regURI);
		sUser = userOf(fromURI);
		sHost = regURI.replaceFirst("^sip:", "").replaceAll(";.*", "");
		if (sRegisterCode != 0) {
			emit("reg", id, sRegisterCode, sRegisterCode == 200 ? "OK" : "Forbidden");
		}
		return id;
	}

	@Implementation
	protected static synchronized int removeAccount(int accountId) {
		ACCOUNTS.remove(accountId);
		return 0;
	}

	@Implementation
	protected static synchronized int[] getAccounts() {
		int[] ids = new int[ACCOUNTS.size()];
		int n = 0;
		for (int id : ACCOUNTS.keySet()) {
			ids[n++] = id;
		}
		return ids;
	}

	@Implementation
	protected static synchronized int makeCall(int accountId, String uri, boolean video, boolean offnet) {
		if (!ACCOUNTS.containsKey(accountId)) {
			return -1;
		}
		int id = newCall(uri, video, false);
		emit("state", id, 1, 0, "");
		emit("state", id, 3, 180, "Ringing");
		if (sAnswerCode == 200) {
			confirm(id, video);
		} else if (sAnswerCode != 0) {
			refuse(id, sAnswerCode);
		}
		return id;
	}

	@Implementation
	protected static int makeCallToParking(int accountId, String uri, boolean video, String replacesHeader) {
		RECEIVED.add("parking " + uri + " " + replacesHeader);
		return makeCall(accountId, uri, video, false);
	}

	@Implementation
	protected static int hangupCall(int callId) {
		emit("state", callId, 6, 200, "Normal call clearing");
		return 0;
	}

	@Implementation
	protected static int answerCall(int callId, int code, boolean video) {
		RECEIVED.add("answer " + callId + " " + code);
		if (code == 200) {
			confirm(callId, video);
		} else if (code >= 300) {
			refuse(callId, code);
		}
		return 0;
	}

	@Implementation
	protected static synchronized String getCallInfo(int callId) {
		Call c = CALLS.get(callId);
		return c == null ? "no call " + callId : "call " + callId + " " + c.uri + " state " + c.state;
	}

	@Implementation
	protected static int dialDTMF(int callId, String digits, int mode) {
		RECEIVED.add("dtmf " + callId + " " + digits);
		return 0;
	}

	@Implementation
	protected static int setCallHold(int callId, boolean hold) {
		emit("media", callId, hold ? 2 : 1);
		return 0;
	}

	@Implementation
	protected static int setCallVideo(int callId, boolean video) {
		emit("video", callId, video ? 1 : 0);
		return 0;
	}

	@Implementation
	protected static void addToConference(int callId) {
	}

	@Implementation
	protected static void removeFromConference(int callId) {
	}

	@Implementation
	protected static int transferCall(int callId, String uri) {
		RECEIVED.add("transfer " + callId + " " + uri);
		emit("state", callId, 6, 200, "Call transferred");
		return 0;
	}

	@Implementation
	protected static int transferCalls(int call1Id, int call2Id) {
		RECEIVED.add("transfer " + call1Id + " " + call2Id);
		emit("state", call1Id, 6, 200, "Call transferred");
		emit("state", call2Id, 6, 200, "Call transferred");
		return 0;
	}

	/** An INFO to the own account reaches each of its devices, this one too (the server forks it). */
	@Implementation
	protected static int sendInfo(int accountId, String text, String uri, String fromURI, String contentType, String callId) {
		RECEIVED.add("info " + uri + " " + text);
		if (userOf(uri).equals(sUser)) {
			emit("info", "INFO " + uri + " SIP/2.0\r\nFrom: " + fromURI + "\r\nContent-Type: " + contentType + "\r\n\r\n" + text);
		}
		return 0;
	}

	@Implementation
	protected static int sendSMS(int accountId, String text, String uri, String fromURI, String contentType, String callId, String confirmationId) {
		RECEIVED.add("message " + uri + " " + text);
		emit("pagerStatus", uri, confirmationId);
		// the far end's app answers a message marked "~[ID:<tag>]" with "~[CONF:<tag>]": delivered
		Matcher id = Pattern.compile("^~\\[ID:([^\\]]+)\\]").matcher(text);
		if (id.find()) {
			emit("pager", "\"" + userOf(uri) + "\" <" + uri + ">", "~[CONF:" + id.group(1) + "]", "msg" + System.nanoTime());
		}
		return 0;
	}

	@Implementation
	protected static void setCodecPriority(String codec, int priority, int type) {
		CODECS.put(codec, priority);
	}

	@Implementation
	protected static void setTunnelPort(int port) {
	}

	@Implementation
	protected static void setTunnelIP(String ip) {
	}

	@Implementation
	protected static void setTunnelAddresses(String localIP, int localPort, String remoteIP, int remotePort, String sipIP, int sipPort) {
	}

	@Implementation
	protected static int publishMyPresence(int accountId, int presenceType, String note) {
		return 0;
	}

	@Implementation
	protected static int subscribeForPresence(String uri, boolean subscribe) {
		return 0;
	}

	@Implementation
	protected static int sendPresenceSubscribeRequestResponse(int accountId, String toUri, boolean authorize) {
		return 0;
	}

	@Implementation
	protected static int rlmiSubscribeToList(int accountId, String uri) {
		sPresenceList = uri;
		return 0;
	}

	@Implementation
	protected static int rlmiUnsubscribeFromList(int accountId, String uri) {
		return 0;
	}

	// ------------------------------------------------------------------------------------ the far end

	/** How the far end answers the next outgoing calls: 200 at once, 0 not at all (they ring), else that refusal. */
	public static void answers(int code) {
		newTest();
		sAnswerCode = code;
	}

	/** The registrar's answer to the next registrations, 0 none. */
	public static void registers(int code) {
		newTest();
		sRegisterCode = code;
	}

	private static String uriOf(String from) {
		return from.contains("@") ? from : "sip:" + from + "@" + sHost;
	}

	/** The far end calls this phone. */
	public static void ring(String from, boolean video) {
		newTest();
		int id = newCall(uriOf(from), video, true);
		emit("incoming", id, uriOf(from), video);
	}

	private static int lastCall() {
		int last = -1;
		for (Map.Entry<Integer, Call> e : CALLS.entrySet()) {
			if (e.getValue().state != 6) {
				last = e.getKey();
			}
		}
		return last;
	}

	/** The far end of the latest call still going hangs up. */
	public static synchronized void hangup() {
		newTest();
		if (lastCall() >= 0) {
			emit("state", lastCall(), 6, 200, "Normal call clearing");
		}
	}

	/** The far end of the latest call still going offers video. */
	public static synchronized void offerVideo() {
		newTest();
		if (lastCall() >= 0) {
			emit("offer", lastCall());
		}
	}

	/** The far end of the latest call still going holds it (media REMOTE_HOLD) or takes it back. */
	public static synchronized void holds(boolean hold) {
		newTest();
		if (lastCall() >= 0) {
			emit("media", lastCall(), hold ? 3 : 1);
		}
	}

	/** The far end of the ringing outgoing call answers it with this code (200 takes the call). */
	public static synchronized void answer(int code) {
		newTest();
		for (Map.Entry<Integer, Call> e : CALLS.entrySet()) {
			Call c = e.getValue();
			if (!c.incoming && c.state < 4) {
				if (code == 200) {
					confirm(e.getKey(), c.video);
				} else {
					refuse(e.getKey(), code);
				}
				return;
			}
		}
	}

	public static void message(String from, String text) {
		newTest();
		emit("pager", "\"" + from + "\" <" + uriOf(from) + ">", text, "msg" + System.nanoTime());
	}

	public static synchronized void mwi(String body) {
		newTest();
		int account = ACCOUNTS.isEmpty() ? 0 : ACCOUNTS.keySet().iterator().next();
		emit("mwi", account, body);
	}

	/** A user of the subscribed contacts list changes presence: the list's NOTIFY (RLMI) carries the user's PIDF. */
	public static void presence(String login, boolean online, String note) {
		newTest();
		if (sPresenceList != null) {
			emit("rlmi", "--rlmi\r\nContent-Type: application/rlmi+xml\r\n\r\n<list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"" + sPresenceList
					+ "\" version=\"1\" fullState=\"false\"><resource uri=\"" + uriOf(login) + "\"><instance id=\"1\" state=\"active\" cid=\"" + login
					+ "@rlmi\"/></resource></list>\r\n--rlmi\r\nContent-Type: application/pidf+xml\r\nContent-ID: <" + login + "@rlmi>\r\n\r\n"
					+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + uriOf(login) + "\"><tuple id=\"t1\"><status><basic>"
					+ (online ? "open" : "closed") + "</basic></status>" + (note.isEmpty() ? "" : "<note>" + note + "</note>") + "</tuple></presence>\r\n--rlmi--\r\n");
		}
	}

	/** An INFO from another device of the same account. */
	public static void info(String from, String xml) {
		newTest();
		emit("info", "INFO " + uriOf(sUser) + " SIP/2.0\r\nFrom: \"" + from + "\" <" + uriOf(sUser) + ">\r\nContent-Type: info/typing+xml\r\n\r\n" + xml);
	}
}
