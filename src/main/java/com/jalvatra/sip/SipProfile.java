/*
 * Holds account fields as public mutable values; getSipUri combines userName, proxy and
 * displayName with empty params, and port is not part of it.
 */
package com.jalvatra.sip;

/**
 * Account data handed to ISipManager.register. Port 5060 is the default and is left out of the
 * host.
 */
public class SipProfile {

	public String userName;
	public String password;
	public String proxy;
	public int port;
	public String authName;
	public String displayName;
	public boolean allowContactRewrite;

	public SipUri getSipUri() {
		return new SipUri(userName, proxy, displayName, "");
	}
}
