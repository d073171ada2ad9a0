/*
 * Tells whether a call goes to the phone-network gateway, judged only from the call's SIP URI.
 */
package com.dalromex.fonup.sip;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

public class SipCallHelper {

	/**
	 * A paid call to a phone number through the gateway: user "fonup..." or host of the GSM
	 * server. A null call is not one.
	 */
	public static boolean isGsmCall(ISipCall call) {
		if (call == null || call.getUri() == null) {
			return false;
		}
		SipUri uri = call.getUri();
		// Either test is enough on its own: the user starts with GSM_CALL_PREFIX, or the host
		// equals GSM_CALL_SERVER.
		return uri.getUser().startsWith(SipServersManager.GSM_CALL_PREFIX)
				|| SipServersManager.GSM_CALL_SERVER.equals(uri.getHost());
	}
}
