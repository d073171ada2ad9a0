/*
 * Static text helpers for emptiness checks and an MD5 hex digest; the private constructor keeps
 * the class from being instantiated.
 */
package com.dalromex.fonup.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNullOrEmptyWhenTrimmed(String text) {
		// Whitespace-only text such as "  " counts as empty here, unlike isNullOrEmpty.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * @return the MD5 digest of the UTF-8 text as 32 lowercase hex digits
	 */
	public static String md5(String text) {
		try {
			// text must not be null; using UTF-8 bytes makes the digest the same on every device,
			// whatever the default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff gives a value from 0 to 255 and %02x pads it, so each byte
				// yields exactly two digits: -1 gives "ff" and 10 gives "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
