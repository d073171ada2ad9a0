/*
 * Wraps the native SIP stack in one static facade with an init/release lifecycle. init reads the
 * app settings, configures NAT traversal, user agent, transport security and echo cancellation,
 * and then starts the stack. register replaces the single active account. The call, message and
 * presence methods add the transport tag to their targets, pass them to PJSIPWrapper and throw
 * PJSIPException on a nonzero status. State lives in static fields: isInited gates most public
 * operations, sAccountId holds the active account, and the saved registration fields feed
 * buildUserURI. Native events come back through PJSIPListenerImpl and are rebroadcast as Intents
 * limited to the app's package, so setContext should be called before init.
 */
package com.dalromex.fonup.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.registration.DeviceId;
import com.dalromex.fonup.settings.AndroidSettings;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;
import com.jalvatra.webrtc.VideoEngineWrapperJNI;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PJSIPManager {
    /**
     * Set true only after both PJSIPWrapper.init and PJSIPWrapper.main return 0, and cleared at
     * the start of release. Most public methods log and return early while it is false.
     */
    private static boolean isInited ;
    /**
     * Id of the account created by register. -1 means no account. removeAccount resets it only
     * when it removes this exact id.
     */
    private static int sAccountId = -1;
    /**
     * Last registration state reported by onRregState. registerAccount sets it to -1 before each
     * attempt, and getRegistrationStatus hides it while no account exists.
     */
    private static int sRegistrationStatus = 0;
    /**
     * sServer, sUserName, sDisplayName, sAuthUserName and sPort are saved by registerAccount and
     * read later by buildUserURI, so message senders reuse the last registration's identity.
     */
    private static String sServer;
    private static String sUserName;
    private static String sDisplayName;
    private static String sAuthUserName;
	private static int sPort;
	/**
	 * Copied from settings in init and read by addTransportTag. Until init runs it is 0, so URIs
	 * get no transport parameter.
	 */
	private static int sTransport;
	/**
	 * Needed before init, because setUserAgent reads the app name from it and the ZRTP path and
	 * every broadcast depend on it.
	 */
	protected static Context sContext=null;

	private PJSIPManager() {}

    public static void setContext(Context context){
    	sContext=context;
    }
	/**
	 * Returns the native create result unchanged. Unlike most methods here, it does not check
	 * isInited.
	 */
	public static int create(){
		return PJSIPWrapper.create() ;
	}

    /**
     * Steps run in a fixed order. Settings are read and the push service is switched on or off.
     * The listener is installed before the native init so early events reach it. Configuration is
     * pushed before the stack starts. If main fails, the stack is released and the listener
     * removed, and isInited stays false.
     */
    public synchronized static void init(Context context) throws PJSIPException {
    	AndroidSettings settings = VippieApplication.getSettings();
		int transport = settings.getTransport();
		Log.v("SipService: Transport mode: " + Settings.Transport.getText(transport));
		sTransport = transport;
		boolean presencePublish = settings.isSipPresencePublishEnabled();
        boolean pushNtifications = settings.isPushNotificationEnabled();
        if (pushNtifications) {
            VippieApplication.registerPushNotificationService();
        } else {
        	VippieApplication.unregisterPushNotificationService();
        }
		// No SRV lookup domain is given, so the log and the native init both receive null here.
		String srvRecordsDomain=null;

		Log.d("PJSIPManager.init: transport=" + Settings.Transport.getText(transport) + " ,srvRecordsDomain=" + srvRecordsDomain);

		PJSIPWrapper.setListener(new PJSIPListenerImpl());
		initPjSipConfig(settings);
		int status = PJSIPWrapper.init(
	            context,
	        	transport,
	        	srvRecordsDomain,
	        	presencePublish,
	        	pushNtifications,
	        	true);
		// A nonzero native init status aborts before the video engine or main loop starts, and
		// isInited stays false.
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.init: " + status);
		}
		VideoEngineWrapperJNI.getInstance().init();
		// The stack's main entry runs only after the video engine has been initialised.
		status = PJSIPWrapper.main();
		if (status != 0) {
			PJSIPWrapper.release();
			PJSIPWrapper.setListener(null);
			throw new PJSIPException("PJSIPWrapper.main(): " + status);
		}
		isInited = true;
     }

	/**
	 * Pushes configuration in this order: NAT settings first, then the user agent, then transport
	 * security, then echo cancellation using the configured tail and a fixed second argument of 0.
	 */
	private static void initPjSipConfig(AndroidSettings settings) {
		setNatTraversal(settings);
        setUserAgent();
        setTransportStreamEncription(settings);
		int echoTail = settings.getEchoCancellationTail();
		PJSIPWrapper.setAEC(echoTail, 0);
	}

	private static void setNatTraversal(AndroidSettings settings) {
		setOutboundProxy(settings);
		setStunServer(settings);
		setIceEnabled(settings);
		setTurnServer(settings);
	}

	private static void setOutboundProxy(AndroidSettings settings) {
		// The configured value is read but no outbound proxy is used
		settings.getOutboundProxy();
		String outboundproxyUri = null;
		// An empty value becomes null. A value without a scheme would get the "sip:" prefix and
		// the transport tag, so host becomes sip:host;lr;transport=tcp under TCP.
		if (isNullOrEmpty(outboundproxyUri)) {
			outboundproxyUri = null;
        } else if (!outboundproxyUri.startsWith("sip:")) {
            outboundproxyUri = addTransportTag("sip:" + outboundproxyUri);
        }
		Log.d("PJSipManager.setOutboundProxy=" + outboundproxyUri);
        PJSIPWrapper.setOutboundProxy(outboundproxyUri);
	}

	/**
	 * Picks the STUN target by mode. Mode 2 uses the configured STUN server, mode 1 reuses the SIP
	 * server, and any other mode passes null. An empty result is also turned into null.
	 */
	private static void setStunServer(AndroidSettings settings) {
		String natTraversalServer = settings.getStunServer();
        int mode = settings.getStunMode();
        switch (mode) {
		case 2:
			break;
		case 1:
			natTraversalServer = settings.getSipServer();
			break;
		default:
			natTraversalServer = null;
			break;
        }
		if (isNullOrEmpty(natTraversalServer)) {
        	natTraversalServer = null;
        }
        Log.d("PJSipManager.setStunServer=" + natTraversalServer);
        PJSIPWrapper.setStunServer(natTraversalServer);
	}

	private static void setIceEnabled(AndroidSettings settings) {
		boolean enabled = settings.isIceEnabled();
    	Log.d("PJSipManager.setIceEnabled=" + enabled);
    	PJSIPWrapper.setIceEnabled(enabled);
	}

	/**
	 * All five TURN values go to the wrapper even when TURN is disabled. The password is passed on
	 * but left out of the log line.
	 */
	private static void setTurnServer(AndroidSettings settings) {
		boolean enabled=settings.isTurnEnabled();
		String turnServer=settings.getTurnServer();
		String realm=settings.getTurnRealm();
		String username=settings.getTurnUsername();
		String password=settings.getTurnPassword();
    	Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s", enabled,turnServer,realm,username));
    	PJSIPWrapper.setTurnServer(enabled,turnServer,realm,username,password);
	}
	
	/**
	 * Only transport stream 3 gets the path of the ZRTP config file, which is resolved through
	 * sContext. Other values send an empty path. The secure signalling mode is always 1.
	 */
	private static void setTransportStreamEncription(AndroidSettings settings) {
		int transportStream = settings.getSecurityTransport();
		int secureSignalMode = 1;
		Log.d(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",Settings.TransportStream.getText(transportStream),secureSignalMode));
		String zrtpFile = "";
		if (transportStream==3) {
			zrtpFile = settings.getZrtpConfigFile(sContext).getAbsolutePath();
		}
		PJSIPWrapper.setTransportSecurity(transportStream,secureSignalMode, zrtpFile);
	}

	private static void setUserAgent() {
        // userAgent starts empty, so the else branch always builds the value.
        String userAgent="";

        if (!"".equals(userAgent))
        	userAgent = "";
        else{
            // The result has the form "<app name>/<version> (Android <release>)<model>", with no
            // space between the closing parenthesis and the device model.
            userAgent=			
				      sContext.getString(R.string.app_name) + 
				        "/" +
				        VersionManager.getAppVersion() +
				        " (Android " + 
				        Build.VERSION.RELEASE +
				        ")" 					
				      +Build.MODEL;
        }
		Log.d("PJSIPManager.init: userAgent=" + userAgent);
		PJSIPWrapper.setUserAgent(userAgent);
     }
	/**
	 * isInited is cleared before teardown, so a release that fails still leaves the manager
	 * uninitialised, and a second call only logs. Accounts are removed while the stack is still
	 * up. The listener is detached before any nonzero status is thrown.
	 */
	public synchronized static void release() throws PJSIPException {
		if (!isInited) {
			Log.v("PJSIPManager release ignored - already released");
			return;
		}
		isInited = false;
		removeAccounts();
    	int status = PJSIPWrapper.release();
    	PJSIPWrapper.setListener(null);
    	if (status != 0) {
    		throw new PJSIPException("PJSIPWrapper.release(): " + status);
    	}
	}
	
	/**
	 * Removes any current account first, so at most one account is held. When the STUN mode is 1,
	 * the port is forced to 0, which buildUserURI then writes as host:0 because it is not 5060.
	 * The settings object is released right after the mode is read.
	 */
	public synchronized static void register(String userName, String password, String proxy, int port, String authUserName, String displayName, boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring register");
			return;
		}
		removeAccount(sAccountId);
		Settings settings = VippieApplication.getSettings();
		int mode = settings.getStunMode();
		VippieApplication.releaseSettings();
		if (mode == 1) {
			port = 0;
		}
		
		sAccountId = registerAccount(userName, password, proxy, port, authUserName, displayName, allowContactRewrite, isTriggeredFromPushNotification);
		Log.d("PJSIPManager: register: id=" + sAccountId );
		// A negative id stays in sAccountId, so later makeCall calls throw "Account not
		// registered" until a register succeeds.
		if (sAccountId < 0) {
			throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
    	}
	}
	
	/**
	 * Drops only the current account. When sAccountId is already -1, removeAccount does nothing.
	 */
	public synchronized static void unregister() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring unregister");
			return;
		}
		removeAccount(sAccountId);
	}
	
	private static void releaseSafely() {
		try {
			release();
		} catch (Exception exc) {
			Log.w("PJSIPManager error in release: " + exc);
		}
	}
	
	/**
	 * When the manager is uninitialised, it returns -1 without an exception. A missing account
	 * throws. The number goes through prepareURI, which only appends the transport tag, so the
	 * caller must already supply a full "sip:user@host" URI.
	 */
	public synchronized static int makeCall(String number, boolean video) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
			return -1;
		}
		if (sAccountId < 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
		}
		Log.d(String.format("PJSIPManager make call - number: %s", number));
		String uri = prepareURI(number);
		Log.d(String.format("PJSIPManager make call - uri: %s", uri));
	
		int callId = PJSIPWrapper.makeCall(sAccountId, uri, video, isOffnetOrVoicemailNumber(uri));
    	if (callId < 0) {
    		throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
    	}
    	return callId;
    }

    /**
     * Takes the user part between the first "sip:" and the first "@". For example,
     * "sip:300401@srv;lr;transport=tcp" yields 300401 and returns true. If there is no "@",
     * indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    private static boolean isOffnetOrVoicemailNumber(String toUri) {
        String prefix = "sip:";
        String postfix = "@";
        String number = toUri.substring(toUri.indexOf(prefix) + prefix.length(), toUri.indexOf(postfix));
        boolean offnetOrVoicemailNumber = false;
        if (number.contains("300400msg")) {
        	offnetOrVoicemailNumber = true;
        }
        if (number.equals("300401")) {
        	offnetOrVoicemailNumber = true;
        }
        if (number.startsWith("fonup")) {
        	offnetOrVoicemailNumber = true;
        }
        Log.i("PJSIPManager.isOffnetOrVoicemailNumber(): " + "number:" + number + " ? :  (" + offnetOrVoicemailNumber + ")");
        return offnetOrVoicemailNumber;
    }
    
	/**
	 * Works like makeCall but passes a Replaces header value instead of the off-net flag. This
	 * method is not synchronized.
	 */
	public static int makeCallToParking(String number, boolean video, String replacesheader) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
			return -1;
		}
		if (sAccountId < 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
		}
		Log.d(String.format("PJSIPManager make call - number: %s", number));
		String uri = prepareURI(number);
		Log.d(String.format("PJSIPManager make call - uri: %s", uri));
	
		int callId = PJSIPWrapper.makeCallToParking(sAccountId, uri, video, replacesheader);
    	if (callId < 0) {
    		throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
    	}
    	return callId;
	}

	/**
	 * Negative ids are ignored. Otherwise the call is hung up, and any nonzero native status is
	 * thrown.
	 */
	public synchronized static void releaseCall(int callId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring release call");
			return;
		}
		if (callId < 0) {
			Log.w("PJSIPManager releasing call with id < 0 ignored");
			return;
		}
		int result = PJSIPWrapper.hangupCall(callId);
		if (result != 0) {
			throw new PJSIPException("PJSIPWrapper.makeCall: status=" + result);
		}
		Log.w("PJSIPManager releasing call with id < 0 ignored");
	}
	
	/**
	 * Answers with SIP 200 and the requested video flag. rejectCall answers the same way with 486
	 * and no video.
	 */
	public synchronized static void acceptCall(int callId, boolean video) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring accept call");
			return;
		}
		if (callId < 0) {
			Log.w("PJSIPManager answering call with id < 0 ignored");
			return;
		}
		answerCall(callId, 200, video);
	}
	
	public synchronized static void rejectCall(int callId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring reject call");
			return;
		}
		if (callId < 0) {
			Log.w("PJSIPManager rejecting call with id < 0 ignored");
			return;
		}
		answerCall(callId, 486, false);
	}
	
    /**
     * Shared by acceptCall and rejectCall, which have already checked isInited and the id. The
     * repeated isInited check only matters for a direct call.
     */
    private synchronized static void answerCall(int callId, int code, boolean video) throws PJSIPException {
    	if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			return;
		}
    	int result = PJSIPWrapper.answerCall(callId, code, video);
    	if (result != 0) {
    		throw new PJSIPException("PJSIPWrapper.answerCall: status=" + result);
    	}
    }
    
    /**
     * Queries the wrapper twice, once for the log and once for the return value, so the two
     * results can differ. Returns an empty string when uninitialised.
     */
    public synchronized static String getCallInfo(int callId) {
    	
    	if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			return "";
		}
    	Log.w("INFO: " + PJSIPWrapper.getCallInfo(callId));
    	return PJSIPWrapper.getCallInfo(callId);
    }
	
	/**
	 * The digits and the mode go to the wrapper unchanged. Any nonzero status is thrown.
	 */
	public synchronized static void dialDTMF(int callId, String digits, int mode) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring dial DTMF");
			return;
		}
		int status = PJSIPWrapper.dialDTMF(callId, digits, mode);
    	if (status != 0) {
    		throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
    	}
	}
	
	/**
	 * Not synchronized, unlike most other call operations. Any nonzero status is thrown.
	 */
	public static void setCallHold( int callId, boolean hold ) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call hold");
			return;
		}
    	int status = PJSIPWrapper.setCallHold(callId, hold);
    	if (status != 0) {
    		throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + status);
    	}
    }
   
    public static void setCallVideo( int callId, boolean isVideo ) throws PJSIPException {
    	if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call set video");
			return;
		}
    	int status = PJSIPWrapper.setCallVideo(callId, isVideo);
    	if (status != 0) {
    		throw new PJSIPException("PJSIPWrapper.setCallVideo: status=" + status);
    	}
    }

    /**
     * Conference changes return no status, so failures are not reported here.
     */
    public synchronized static void addToConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring add to conference");
            return;
        }
        PJSIPWrapper.addToConference(callId);
    }

    
    public synchronized static void removeFromConference(int callId) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring remove from conference");
            return;
        }

        PJSIPWrapper.removeFromConference(callId);
    }
    
    /**
     * Only the target gets the transport tag. The call id is passed as given.
     */
    public static void transferCall(int callId, String dialString) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfer call");
			return;
		}
		String uri = prepareURI(dialString);
		int status = PJSIPWrapper.transferCall(callId, uri);
    	if (status != 0) {
    		throw new PJSIPException("PJSIPWrapper.transferCall: status=" + status);
    	}
	}
	
	/**
	 * Both call ids are passed unchanged, and any nonzero status is thrown.
	 */
	public synchronized static void transferCalls(int call1Id, int call2Id)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfers calls");
			return;
		}
		int status = PJSIPWrapper.transferCalls(call1Id, call2Id);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.transferCalls: status="
					+ status);
		}
	}

	/**
	 * The sender URI is rebuilt from the fields saved by the last registerAccount. The account id
	 * is not checked before sending.
	 */
	public static void sendInfo(String message, String number, String contentType, String callId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - send info");
            return;
        }

        String fromURI = buildUserURI();
        // Single-character bodies are padded with a space
        String text = message;
        if (message.length() == 1) {
            text = message + " "; 
        }
        String uri = prepareURI(number);
   
        Log.d(String.format("PJSIPManager - send info - uri: %s from: %s number: %s callId: %smessage: %d char(s)",
                uri, fromURI, number, callId, (message != null) ? message.length() : -1));
        int status = PJSIPWrapper.sendInfo(sAccountId, text, uri, fromURI, contentType, callId);
        Log.d(String.format("PJSIPWrapper send info - status: %d uri: %s", status, uri));
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + status);
        }
    }

    
    /**
     * Same flow as sendInfo but through sendSMS. The confirmationId comes back with the delivery
     * status in onPagerStatus.
     */
    public static void sendMessage(String message, String number, String contentType, String callId, String confirmationId) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - send message");
            return;
        }

        String fromURI = buildUserURI();
        // Single-character bodies are padded with a space
        String text = message;
        if (message.length() == 1) {
            text = message + " "; 
        }
        String uri = prepareURI(number);
   
        Log.d(String.format("PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s",
                uri, fromURI, number, (message != null) ? message.length() : -1, confirmationId));
        int status = PJSIPWrapper.sendSMS(sAccountId, text, uri, fromURI, contentType, callId, confirmationId);
        Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, uri));
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.sendMessage: status=" + status);
        }
    }


    /**
     * The codec, priority and type are passed through unchanged once the stack is up.
     */
    public synchronized static void setCodecPriority(String codec, int priority, int type) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring set codec priority");
            return ;
        }
        PJSIPWrapper.setCodecPriority(codec, priority, type);
    }
   
    /**
     * The tunnel setters skip the isInited check and forward straight to the wrapper.
     */
    public synchronized static void setTunnelPort(int listening_port) {
        PJSIPWrapper.setTunnelPort(listening_port);
    }

    public synchronized static void setTunnelIP(String listening_ip) {
        PJSIPWrapper.setTunnelIP(listening_ip);
    }

    public synchronized static void setTunnelAddresses(String localIP, int localPort, String remoteIP, int remotePort, String sipIP, int sipPort) {
        PJSIPWrapper.setTunnelAddresses(localIP, localPort, remoteIP, remotePort, sipIP, sipPort);

    }

    /**
     * Resolves each configured host to a literal address before handing it to the tunnel. An
     * unresolvable name throws PJSIPException and configures nothing.
     */
    public static void initNewTunnel() throws PJSIPException {
        AndroidSettings settings = VippieApplication.getSettings();

    	String localIP = resolveDomain(settings.getTunnelLocalIp());
    	int localPort = settings.getTunnelLocalPort();
    	String remoteIP = resolveDomain(settings.getTunnelRemoteIp());
    	int remotePort = settings.getTunnelRemotePort();
    	String sipIP = resolveDomain(settings.getSipServer());
    	int sipPort = settings.getSipPort();

        setTunnelAddresses(localIP, localPort, remoteIP, remotePort, sipIP, sipPort);
    }

    /**
     * Returns the wrapper's result for the current account, or -1 when uninitialised.
     */
    public synchronized static int publishMyPresence(int presenceType, String note) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring publishMyPresence");
            return -1;
        }
        return PJSIPWrapper.publishMyPresence(sAccountId, presenceType, note);
    }
	
    /**
     * The target gets the transport tag before subscribing. Returns -1 when uninitialised.
     */
    public synchronized static int subscribeForPresence(String whomToSubscribe, boolean subscribe) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        }
		whomToSubscribe = addTransportTag(whomToSubscribe);
		Log.w(String.format( "PJSIPManager subscribe to presence:%s subscribe:%b", whomToSubscribe, subscribe ) );
        return PJSIPWrapper.subscribeForPresence(whomToSubscribe, subscribe);
    }
    
    /**
     * Unlike subscribeForPresence, toUri is passed without a transport tag.
     */
    public synchronized static int sendPresenceSubscribeRequestResponse(String toUri, boolean isResponseAuthorize) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
            return -1;
        }
        return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, toUri, isResponseAuthorize);
    }

    /**
     * The fields must be stored before buildUserURI runs, because it reads them. Empty display or
     * auth names become null, so the URI omits the quoted name and the auth user falls back to
     * userName. Under TCP, server srv gives regURI sip:srv;lr;transport=tcp and proxyURI
     * sip:srv;lr;transport=tcp;hide.
     */
    private static int registerAccount(String userName, String password, String server, int port, String authUserName, String displayName, boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws PJSIPException {
       
    	PJSIPManager.sServer = server;
        PJSIPManager.sUserName = userName;
        sDisplayName = displayName;
        sAuthUserName = authUserName;
        sPort = port;
       
        if (isNullOrEmpty(sDisplayName)) {
        	sDisplayName = null;
        }
        if (isNullOrEmpty(sAuthUserName)) {
        	sAuthUserName = null;
        }
        String fromURI = buildUserURI();
        String regURI = addTransportTag(String.format("sip:%s", server));
        String proxyURI = regURI + ";hide";
        String authRealm = "*";
        String authUser = sAuthUserName != null ? sAuthUserName : userName;
        sRegistrationStatus = -1;

        String sipInstance = prepareSipInstanceFromDeviceId();
        
        Log.d(String.format(	   "SIP register: uri=%s reguri=%s instance=%s",
        							fromURI,
        							regURI,
        							sipInstance));
        return PJSIPWrapper.registerAccount(fromURI, regURI, authRealm, authUser, password, proxyURI, true, allowContactRewrite, isTriggeredFromPushNotification, sipInstance);
    }

    /**
     * Wraps the device id as "<urn:uuid:id>" for the SIP instance parameter.
     */
    private static String prepareSipInstanceFromDeviceId(){
    	String deviceiD = DeviceId.getDeviceIdSipInstanceLikeFormat();
    	return String.format("<urn:uuid:%s>", deviceiD);    	
	}

	/**
	 * Negative ids are ignored. The native removal status is only logged, never thrown, so callers
	 * cannot tell whether it failed.
	 */
	private static void removeAccount(int accountId) {
        if (accountId >= 0) {
        	if (sAccountId == accountId) {
        		sAccountId = -1;
        	}
        	int status = PJSIPWrapper.removeAccount(accountId);
        	Log.d("PJSIPManager: removeAccount: id=" + accountId + " status=" + status);
        }
    }
	
	/**
	 * Removes every account the wrapper reports, including ones this class is not tracking in
	 * sAccountId.
	 */
	private static void removeAccounts() {
		int[] accountsIds = PJSIPWrapper.getAccounts();
		for (int accountId : accountsIds) {
			removeAccount(accountId);
		}		
		
	}
    
   
    //Prepare url to pjsip: tranfer over TCP,UDP or TLS
    private static String prepareURI(String uri) {
    	// Adds only the transport tag. The scheme and domain must already be present in the input.
    	return addTransportTag(uri);
    }

    /**
     * Port 5060 is left out, and any other port is written after the host. With user u1, server
     * srv, port 5080 and TLS, the result is sip:u1@srv:5080;lr;transport=tls. With a display name
     * N, it is "N" <sip:u1@srv:5080;lr;transport=tls>.
     */
    private static String buildUserURI() {
		String server = "";
        if (sPort != 5060) {
        	server = sServer + ":" + sPort;
        } else {
        	server = sServer;
        }
        String transportTag = "";
        // Tagging an empty string yields just the parameter suffix, such as ";lr;transport=tcp",
        // or nothing for other transports.
        transportTag = addTransportTag(transportTag);
        String fullURI = (sDisplayName != null) ? 
        				String.format("\"%s\" <sip:%s@%s%s>", sDisplayName, sUserName, server, transportTag) :
        				String.format("sip:%s@%s%s", sUserName, server, transportTag);
    	return fullURI;
    }
    
    
    private static boolean isNullOrEmpty(String s) {
    	return s == null || s.equals("");
    }
    
    /**
     * Returns 0 whenever there is no account, so a stale state from a removed account is not
     * reported.
     */
    public static int getRegistrationStatus() {
    	return sAccountId < 0 ? 0 : sRegistrationStatus;
    }
    
	/**
	 * Returns the textual IP address of the host. A literal IP comes back unchanged, and an
	 * unknown host becomes PJSIPException.
	 */
	public static String resolveDomain(String domain) throws PJSIPException {
		InetAddress address;
		try {
			address = InetAddress.getByName(domain);
		} catch (UnknownHostException e) {
			throw new PJSIPException("Cannot resolve domain address.");
		}
		return address.getHostAddress();
	}
    
    /**
     * Does nothing while sContext is null. setPackage limits delivery to receivers inside this
     * app's own package.
     */
    private static final void broadcastIntent(Intent intent) {
		if (sContext != null) {
			intent.setPackage(sContext.getPackageName());
			sContext.sendBroadcast(intent);
		}
    }

	/**
	 * Maps each native event to a fixed action string with extras. Only onRregState changes this
	 * class's state, and all events go through broadcastIntent.
	 */
	private final static class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {

		/**
		 * The new state is stored whatever the account id is, and the account id is left out of
		 * the Intent.
		 */
		@Override
		public void onRregState(int accountId, int regstate, String extraInfo) {
			sRegistrationStatus = regstate;
			Intent intent = new Intent("com.dalromex.fonup.REGSTATE_CHANGED");
			intent.putExtra("EXTRA_REGSTATE", regstate);
			intent.putExtra("EXTRA_REGSTATE_INFO", extraInfo);
			broadcastIntent(intent);
		}

		/**
		 * The call id and remote info go out under the same keys that the other call events use.
		 */
		@Override
		public void onIncomingCall(int callId, String info, boolean isVideoRequested) {
			Intent intent = new Intent("com.dalromex.fonup.INCOMING_CALL");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_URI", info);
			intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideoRequested);
			broadcastIntent(intent);
		}


		@Override
		public void onCallState(int callId, int callstate, int status, String statusInfo) {
			Intent intent = new Intent("com.dalromex.fonup.CALLSTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_CALLSTATE", callstate);
			intent.putExtra("EXTRA_STATUS", status);
			intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
			broadcastIntent(intent);
		}
		
		/**
		 * The SIP call id arrives as a string and is sent under EXTRA_MESSAGE_ID.
		 */
		@Override
        public void onPager(String from, String contentType, String message, String callId) {
            Intent intent = new Intent("com.dalromex.fonup.MESSAGE_RECEIVED");
            intent.putExtra("EXTRA_MESSAGE_FROM", from);
            intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
            intent.putExtra("EXTRA_MESSAGE_BODY", message);
            intent.putExtra("EXTRA_MESSAGE_ID", callId);
            broadcastIntent(intent);
        }
		
		/**
		 * confirmationId matches the value given to sendMessage, so receivers can pair the status
		 * with the sent message.
		 */
		@Override
	    public void onPagerStatus(String to, String confirmationId, int status) {
	        Intent intent = new Intent("com.dalromex.fonup.MESSAGE_SEND_STATUS");
	        intent.putExtra("EXTRA_MESSAGE_TO", to);
	        intent.putExtra("EXTRA_MESSAGE_CONFIRMATION_ID", confirmationId);
	        intent.putExtra("EXTRA_STATUS", status);
	        broadcastIntent(intent);
	    }		

		@Override
		public void onCallAudioMediaState(int callId, int mediaState) {
			Intent intent = new Intent("com.dalromex.fonup.MEDIASTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", mediaState);
			broadcastIntent(intent);
		}

		/**
		 * Here EXTRA_IS_VIDEO_CALL_REQUESTED carries an int, while onIncomingCall puts a boolean
		 * under the same key, so receivers must read it with the getter for the right type.
		 */
		@Override
		public void onCallVideoMediaState(int callId, int state) {
			Intent intent = new Intent("com.dalromex.fonup.VIDEOMODE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", state);
			broadcastIntent(intent);
		}
		
		@Override
		public void onCallRemoteVideoOfferCallback(int callid) {
			Intent intent = new Intent("com.dalromex.fonup.INTENT_REMOTE_VIDEO_OFFER");
			intent.putExtra("EXTRA_CALL_ID", callid);
			broadcastIntent(intent);
		}

		/**
		 * Only the info text is sent. The account id is dropped.
		 */
		@Override
		public void onMWI(int accountId, String info) {
			Intent intent = new Intent("com.dalromex.fonup.MWI");
			intent.putExtra("EXTRA_MESSAGE_BODY", info);
			broadcastIntent(intent);
		}
		
		@Override
		public void onPresence(String from, int presenceType, String statusNote) {
			Intent intent = new Intent("com.dalromex.fonup.SIP_PRESENCE");
			intent.putExtra("EXTRA_URI", from);
			intent.putExtra("EXTRA_STATUS", presenceType);
			intent.putExtra("EXTRA_STATUS_INFO", statusNote);
			broadcastIntent(intent);
		}

		@Override
		public void onPresenceSubscriptionRequest(String from) {
			Intent intent = new Intent("com.dalromex.fonup.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
			intent.putExtra("EXTRA_URI", from);
			broadcastIntent(intent);
		}
		
        @Override
		public void onRlmiNotifyCallback(String contentType,String content) {
			Intent intent = new Intent("com.dalromex.fonup.SIP_PRESENCE_NOTIFY");
			intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
			intent.putExtra("EXTRA_CONTENT", content);
			broadcastIntent(intent);
		}
        
		/**
		 * The INFO body is forwarded as received, and the log only marks that the callback ran.
		 */
		@Override
		public void onInfoCallback(String body) {
			Log.d("PJSIPManager info body: hit!");
			Intent intent=new Intent("com.dalromex.fonup.SIP_INFO_MSG");
			intent.putExtra("EXTRA_SIP_INFO_BODY", body);
			broadcastIntent(intent);
		}
				
	}
	
	// Only TCP (1) and TLS (2) get a transport parameter; other modes leave the uri unchanged
	private static String addTransportTag(String uri) {
		// Appends to whatever string it is given. For example, sip:srv under TLS becomes
		// sip:srv;lr;transport=tls.
		switch (sTransport) {
		case 1:
			uri += ";lr;transport=tcp";
			break;
		case 2:
			uri += ";lr;transport=tls";
			break;
		default:
			break;
		}
		return uri;
	}
	
    /**
     * Subscribes the current account to a resource list, with the transport tag added. Returns -1
     * when uninitialised.
     */
    public synchronized static int rlmiSubscribeToList(String whomToSubscribe) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
            return -1;
        }
		whomToSubscribe = addTransportTag(whomToSubscribe);
		Log.w(String.format( "PJSIPManager rlmi subscribe to presence list:%s", whomToSubscribe ) );
        return PJSIPWrapper.rlmiSubscribeToList(sAccountId, whomToSubscribe);
    }

	/**
	 * Synchronized on the class lock, so a caller does not see the flag in the middle of an init
	 * or release.
	 */
	public static synchronized boolean isInited() {
		return isInited;
	}

    /**
     * Unlike rlmiSubscribeToList, the target is passed without a transport tag.
     */
    public synchronized static int rlmiUnsubscribeFromList(String whomToSubscribe) {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
            return -1;
        }
        return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, whomToSubscribe);

    }
	
}
