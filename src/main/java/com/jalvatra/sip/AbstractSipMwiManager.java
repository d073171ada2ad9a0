/*
 * Base voicemail-indication manager. open, close and setCancel do nothing here, and onMwiNotify
 * turns a message-summary body into the number of new voice messages.
 */
package com.jalvatra.sip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads message-summary bodies (RFC 3842), e.g. "Voice-Message: 2/5 (0/0)".
 */
public abstract class AbstractSipMwiManager implements ISipMwiManager {

	private static final Pattern VOICE_MESSAGE = Pattern.compile("Voice-Message:\\s*(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);

	protected void open(ISipManager sipManager) {
	}

	protected void close() {
	}

	@Override
	public void setCancel(boolean cancel) {
	}

	/**
	 * Returns the number of new voice messages, 0 when the body has none.
	 */
	protected int onMwiNotify(String content) {
		if (content == null) {
			return 0;
		}
		Matcher matcher = VOICE_MESSAGE.matcher(content);
		// Only the first match is read, and group(1) is the number before the slash;
		// "voice-message:3/7" gives 3, because case is ignored and the space is optional.
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}
}
