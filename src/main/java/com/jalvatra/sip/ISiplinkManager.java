/*
 * Declares a support check for Siplink and an empty nested message type.
 */
package com.jalvatra.sip;

/**
 * Siplink: offline SMS and voicemail fetched over SIP messages.
 */
public interface ISiplinkManager {

	boolean isSupported();

	public static class SiplinkMessage {
	}
}
