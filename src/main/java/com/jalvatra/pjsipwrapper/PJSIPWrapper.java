/*
 * Declares the Java side of a JNI binding: every method is a static native call, and PJSIPListener
 * receives the stack's callbacks. The ids these methods return are passed back into the
 * per-account and per-call methods. The native library must be loaded before the first call, or
 * Java throws UnsatisfiedLinkError.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;

/**
 * Static bridge to the native SIP stack. Status results are 0 on success; account and call ids
 * are >= 0, negative on failure. Events come back through the PJSIPListener set here.
 */
public class PJSIPWrapper {

	/**
	 * Every callback names its subject either by the same int ids the commands use or by URI
	 * strings for messages and presence.
	 */
	public interface PJSIPListener {

		void onRregState(int accountId, int regstate, String extraInfo);

		void onIncomingCall(int callId, String info, boolean isVideoRequested);

		/**
		 * callstate uses the numbering listed in AbstractSipCall, from 0 NULL to 6 DISCONNECTED.
		 */
		void onCallState(int callId, int callstate, int status, String statusInfo);

		void onPager(String from, String contentType, String message, String callId);

		void onPagerStatus(String to, String confirmationId, int status);

		/**
		 * mediaState uses AbstractSipCall's media codes: 1 active, 2 local hold, 3 remote hold.
		 */
		void onCallAudioMediaState(int callId, int mediaState);

		void onCallVideoMediaState(int callId, int state);

		void onCallRemoteVideoOfferCallback(int callid);

		void onMWI(int accountId, String info);

		void onPresence(String from, int presenceType, String statusNote);

		void onPresenceSubscriptionRequest(String from);

		void onRlmiNotifyCallback(String contentType, String content);

		void onInfoCallback(String body);
	}

	/**
	 * Passing null stops delivery of events.
	 */
	public static native void setListener(PJSIPListener listener);

	public static native int create();

	/**
	 * transport takes the codes named by Settings.Transport.getText: 0 UDP, 1 TCP, 2 TLS.
	 */
	public static native int init(Context context, int transport, String srvRecordsDomain, boolean presencePublish, boolean pushNotifications, boolean flag);

	public static native int main();

	public static native int release();

	public static native void setAEC(int echoTail, int mode);

	public static native void setOutboundProxy(String uri);

	public static native void setStunServer(String server);

	public static native void setIceEnabled(boolean enabled);

	public static native void setTurnServer(boolean enabled, String server, String realm, String user, String password);

	/**
	 * transportStream takes the codes named by Settings.TransportStream.getText, from 0 NONE to 3
	 * ZRTP.
	 */
	public static native void setTransportSecurity(int transportStream, int secureSignalMode, String zrtpFile);

	public static native void setUserAgent(String userAgent);

	public static native int registerAccount(String fromURI, String regURI, String authRealm, String authUser, String password, String proxyURI, boolean register, boolean allowContactRewrite, boolean isTriggeredFromPushNotification, String sipInstance);

	public static native int removeAccount(int accountId);

	public static native int[] getAccounts();

	/**
	 * A non-negative result is a call id for hangupCall, answerCall and the other per-call
	 * methods.
	 */
	public static native int makeCall(int accountId, String uri, boolean video, boolean offnetOrVoicemail);

	public static native int makeCallToParking(int accountId, String uri, boolean video, String replacesHeader);

	public static native int hangupCall(int callId);

	public static native int answerCall(int callId, int code, boolean video);

	public static native String getCallInfo(int callId);

	public static native int dialDTMF(int callId, String digits, int mode);

	public static native int setCallHold(int callId, boolean hold);

	public static native int setCallVideo(int callId, boolean video);

	/**
	 * addToConference and removeFromConference return nothing, so a failure is not reported to the
	 * caller.
	 */
	public static native void addToConference(int callId);

	public static native void removeFromConference(int callId);

	public static native int transferCall(int callId, String uri);

	/**
	 * Takes two call ids, unlike transferCall, which takes one call id and a target URI.
	 */
	public static native int transferCalls(int call1Id, int call2Id);

	public static native int sendInfo(int accountId, String text, String uri, String fromURI, String contentType, String callId);

	public static native int sendSMS(int accountId, String text, String uri, String fromURI, String contentType, String callId, String confirmationId);

	public static native void setCodecPriority(String codec, int priority, int type);

	public static native void setTunnelPort(int port);

	public static native void setTunnelIP(String ip);

	public static native void setTunnelAddresses(String localIP, int localPort, String remoteIP, int remotePort, String sipIP, int sipPort);

	public static native int publishMyPresence(int accountId, int presenceType, String note);

	public static native int subscribeForPresence(String uri, boolean subscribe);

	public static native int sendPresenceSubscribeRequestResponse(int accountId, String toUri, boolean authorize);

	public static native int rlmiSubscribeToList(int accountId, String uri);

	public static native int rlmiUnsubscribeFromList(int accountId, String uri);
}
