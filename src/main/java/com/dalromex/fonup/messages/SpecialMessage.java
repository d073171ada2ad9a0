/*
 * Tells command message bodies apart from typed text by their prefix alone; null is never one.
 */
package com.dalromex.fonup.messages;

public class SpecialMessage {

	/**
	 * True for command bodies ("~[..."); typed text never starts so, see MessageBodyEscapingHelper.
	 */
	public static boolean isSpecialMessage(String body) {
		return body != null && body.startsWith("~[");
	}
}
