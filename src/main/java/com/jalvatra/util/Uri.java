package com.jalvatra.util;

/**
 * Address of a contact point (a SIP address, a phone number).
 */
public abstract class Uri {

	/**
	 * @return the address without scheme and type tag, e.g. a number or "user@host"
	 */
	public abstract String getUriString();
}
