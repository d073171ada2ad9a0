/*
 * Splits raw SIP message text into its first line, a name-to-header map and a body. parse cuts at
 * the first CRLF and the following blank line and hands the header block to parseHeaders.
 * Everything after the blank line is kept as the body. Header wraps a name and value and reads
 * quoted parameters from the value through getParamValue.
 */
package com.dalromex.fonup.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipCommand {

	public static final String NEW_LINE = "\r\n";
	public static final String DOUBLE_NEW_LINE = NEW_LINE + NEW_LINE;

	private String mRequestLine;
	private Map<String, Header> mHeaders;
	private String mBody;

	/**
	 * Needs a CRLF and, after it, a CRLF CRLF; if either is missing, indexOf gives -1 and
	 * substring throws. Example: "INVITE x\r\nA: 1\r\n\r\nhi" gives request line "INVITE x",
	 * header block "A: 1" and body "hi".
	 */
	public static SipCommand parse(String message) {
		int headersStart = message.indexOf(NEW_LINE);
		String requestLine = message.substring(0, headersStart);

		headersStart += NEW_LINE.length();
		int bodyStart = message.indexOf(DOUBLE_NEW_LINE, headersStart);
		String rawHeaders = message.substring(headersStart, bodyStart);

		Map<String, Header> map = new HashMap<String, Header>();
		parseHeaders(rawHeaders, map);

		bodyStart += DOUBLE_NEW_LINE.length();
		int bodyEnd = message.length();
		String body = message.substring(bodyStart, bodyEnd);

		SipCommand command = new SipCommand(requestLine, map, body);
		return command;
	}

	/**
	 * Reads the block line by line and keeps only lines of the form name, optional spaces, colon,
	 * value; other lines are skipped. Names are stored as written, so lookups are case-sensitive.
	 * A repeated header keeps only its last value.
	 */
	public static void parseHeaders(String rawHeaders, Map<String, Header> map) {
		int cursor = 0;

		String patternStr = "^([^\\s:]+)\\s*:\\s*(.+)$";
		Pattern pattern = Pattern.compile(patternStr);

		while (cursor < rawHeaders.length()) {
			int end = rawHeaders.indexOf(NEW_LINE, cursor);
			// When no CRLF remains, indexOf returns -1 and the rest of the block becomes the last
			// line; the loop stops if nothing is left.
			if (end <= 0) {
				end = rawHeaders.length();
				if (end <= cursor)
					break;
			}

			String headerLine = rawHeaders.substring(cursor, end);
			cursor = end + NEW_LINE.length();

			Matcher matcher = pattern.matcher(headerLine);
			boolean hasResult = matcher.find();
			if (hasResult) {
				String name = matcher.group(1);
				String value = matcher.group(2);

				map.put(name, new Header(name, value));
			}
		}
	}

	/**
	 * Returns the first quoted value, matched as the shortest quoted text, or null when none is
	 * found. Example: src realm="a", nonce="b" with paramName nonce gives b. paramName is used as
	 * a regex with no boundary before it, so nonce also matches inside cnonce="c".
	 */
	public static String getParamValue(String src, String paramName) {
		String value = null;
		String patternStr = String.format("%s=\"(.+?)\"", paramName);
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(src);
		boolean hasResult = matcher.find();
		int groupCount = matcher.groupCount();
		if (hasResult && groupCount >= 1) {
			value = matcher.group(1);
		}
		return value;
	}

	private SipCommand(String requestLine, Map<String, Header> map, String body) {
		mRequestLine = requestLine;
		mHeaders = map;
		mBody = body;
	}

	public String getRequestLine() {
		return mRequestLine;
	}

	/**
	 * Looks up the exact header name; for an absent name, get returns null and calling getValue on
	 * it throws NullPointerException.
	 */
	public String getHeaderValue(String headerName) {
		return mHeaders.get(headerName).getValue();
	}

	public String getBody() {
		return mBody;
	}

	public static class Header {

		private String mName;
		private String mValue;

		public Header(String name, String value) {
			mName = name;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}

		public String getHeaderParam(String key) {
			return getParamValue(mValue, key);
		}

		/**
		 * parseInt throws NumberFormatException when the parameter is missing (null) or not a
		 * number.
		 */
		public int getHeaderParamAsInt(String key) {
			return Integer.parseInt(getParamValue(mValue, key));
		}

	}
}
