/*
 * Declares the call, messaging, conference, codec and audio operations a bound client can invoke
 * on SipService. Every one may throw RemoteException, which the implementation uses to carry stack
 * errors. The Stub does no marshalling: it registers itself as the local interface, and
 * asInterface casts whatever queryLocalInterface returns, so each call is a direct Java call on
 * the service's binder object.
 */
package com.dalromex.fonup.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of SipService. The service runs in the app's process, so asInterface returns
 * the service's own Stub.
 */
public interface ISipService extends IInterface {

	void register(String userName, String password, String proxy, int port, String authName, String displayName, boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws RemoteException;

	void unregister() throws RemoteException;

	int makeCall(String uri, boolean video) throws RemoteException;

	int makeCallToParking(String uri, boolean video, String replacesHeader) throws RemoteException;

	void acceptCall(int callId, boolean video) throws RemoteException;

	void rejectCall(int callId) throws RemoteException;

	void releaseCall(int callId) throws RemoteException;

	void setCallHold(int callId, boolean hold) throws RemoteException;

	void dialDTMF(int callId, String digits, int mode) throws RemoteException;

	void setCallVideo(int callId, boolean video) throws RemoteException;

	void transferCall(int callId, String uri) throws RemoteException;

	String getCallInfo(int callId) throws RemoteException;

	void addToConference(int callId) throws RemoteException;

	void removeFromConference(int callId) throws RemoteException;

	void setCodecPriority(String codec, int priority, int type) throws RemoteException;

	/**
	 * true when the stack accepted the request. On a stack error the service returns false instead
	 * of throwing.
	 */
	boolean sendInfo(String body, String uri, String contentType, String callId) throws RemoteException;

	boolean sendMessage(String body, String uri, String contentType, String callId, String confirmationId) throws RemoteException;

	void setMute(int callId, boolean mute) throws RemoteException;

	boolean isMuted(int callId) throws RemoteException;

	void setSpeakerEnable(boolean enable) throws RemoteException;

	boolean isSpeakerEnabled() throws RemoteException;

	void setBluetoothEnable(boolean enable) throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {

		/**
		 * attachInterface and queryLocalInterface must use this same string, or the lookup finds
		 * nothing.
		 */
		private static final String DESCRIPTOR = "com.dalromex.fonup.service.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// queryLocalInterface returns null for a binder from another process, so asInterface
			// then also gives null.
			return (ISipService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
