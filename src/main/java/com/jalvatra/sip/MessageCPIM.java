/*
 * Builds a Message/CPIM body from the addresses, a date and a text, and returns it as an
 * ISipMessagesManager.Message of type message/cpim addressed to the recipient.
 */
package com.jalvatra.sip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a text in a Message/CPIM body (RFC 3862).
 */
public class MessageCPIM {

	private static final String CRLF = "\r\n";

	/**
	 * from may be null; the From header is then left out.
	 */
	public ISipMessagesManager.Message generate(SipUri to, SipUri from, Date date, String text) {
		// A new formatter is made on each call and set to UTC, so the literal trailing Z holds;
		// for example, epoch 0 formats as 1970-01-01T00:00:00Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder body = new StringBuilder();
		if (from != null) {
			body.append("From: <").append(from.getUriStringWithScheme()).append(">").append(CRLF);
		}
		body.append("To: <").append(to.getUriStringWithScheme()).append(">").append(CRLF);
		body.append("DateTime: ").append(format.format(date)).append(CRLF);
		// The first blank line ends the CPIM message headers, and the second ends the content
		// headers before the text.
		body.append(CRLF);
		body.append("Content-Type: text/plain;charset=utf-8").append(CRLF);
		body.append(CRLF);
		body.append(text);
		return new ISipMessagesManager.Message("message/cpim", to, null, body.toString());
	}
}
