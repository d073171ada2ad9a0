/*
 * escape is applied to typed text before it is sent, and unescape to a stored body before it is
 * shown.
 */
package com.dalromex.fonup.messages;

import java.util.regex.Pattern;

/**
 * Keeps typed text from being read as a command body ("~[..."): such text, and text that looks
 * escaped already, gets one more leading backslash. Other text passes unchanged both ways.
 */
public class MessageBodyEscapingHelper {
	/**
	 * Matches any run of backslashes followed by "~[", but only at the start: "~[x" and "\~[x"
	 * match, "a~[x" does not.
	 */
	private static final Pattern COMMAND = Pattern.compile("^\\\\*~\\[");

	public static String escape(String body) {
		return body != null && COMMAND.matcher(body).lookingAt() ? "\\" + body : body;
	}

	public static String unescape(String body) {
		// Removes one backslash, so unescape(escape(s)) gives back s: escape("~[x") is "\~[x", and
		// unescaping that gives "~[x".
		return body != null && body.startsWith("\\") && COMMAND.matcher(body).lookingAt() ? body.substring(1) : body;
	}
}
