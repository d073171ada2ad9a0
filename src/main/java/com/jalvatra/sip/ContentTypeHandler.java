/*
 * Dispatches a received SIP MESSAGE by content type, matching a lower-cased prefix so a trailing
 * charset parameter still matches. The managers are cast to their abstract bases to reach
 * protected hooks, so they must extend AbstractSipMessagesManager and AbstractSiplinkManager.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Log;

/**
 * Routes a received SIP MESSAGE by its content type: text/plain as it is, message/cpim unwrapped
 * to its text, siplink messages to the siplink manager; other types are dropped.
 */
public class ContentTypeHandler {

	private static final String CRLF_CRLF = "\r\n\r\n";

	public static void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		AbstractSipMessagesManager messagesManager = (AbstractSipMessagesManager) sipManager.getMassagesManager();
		String contentType = message.getContentType();
		// A missing content type is treated as plain text.
		if (contentType == null || contentType.toLowerCase().startsWith("text/plain")) {
			messagesManager.onNewMessage(message);
		} else if (contentType.toLowerCase().startsWith("message/cpim")) {
			// The unwrapped message keeps the original uri and id but is relabelled text/plain.
			messagesManager.onNewMessage(new ISipMessagesManager.Message("text/plain", message.getUri(), message.getId(), getCpimText(message.getBody())));
		} else if (contentType.toLowerCase().startsWith(AbstractSiplinkManager.CONTENT_TYPE)) {
			((AbstractSiplinkManager) sipManager.getSiplinkManager()).onSiplinkMessage(new ISiplinkManager.SiplinkMessage());
		} else {
			Log.w("ContentTypeHandler: unsupported content type: " + contentType);
		}
	}

	/**
	 * The text follows the blank line after the CPIM headers and the one after the content
	 * headers.
	 */
	private static String getCpimText(String body) {
		int headersEnd = body.indexOf(CRLF_CRLF);
		// The second search starts after the first blank line. If either blank line is missing,
		// the whole body is returned; for example, a body with only one CRLF CRLF comes back
		// unchanged.
		int contentStart = headersEnd < 0 ? -1 : body.indexOf(CRLF_CRLF, headersEnd + CRLF_CRLF.length());
		return contentStart < 0 ? body : body.substring(contentStart + CRLF_CRLF.length());
	}
}
