/*
 * Chat message record plus static helpers that build and read the confirmation marks carried in
 * bodies. The fields are protected with no setters, so subclasses or this package fill them.
 */
package com.jalvatra.messages;

import java.util.Date;
import java.util.UUID;

/**
 * A chat message. Direction: 0 incoming, 1 outgoing. Type: 0 SIP, 1 XMPP. Attachment type: -1
 * none, 0 image, 1 video, 2 audio. Status: 0 waiting for confirmation, 1 sent, 2 delivered, -1
 * failed.
 *
 * On the wire an outgoing body starts with "~[ID:tag]"; the receiver answers with the body
 * "~[CONF:tag]", which marks the message delivered.
 */
public class Message {
	private static final String ID_MARK = "~[ID:";
	private static final String CONF_MARK = "~[CONF:";

	protected long mId = -1;
	protected int mDirection;
	protected int mType;
	protected String mAddress;
	protected String mLogin;
	protected String mBody;
	protected Date mDate;
	protected int mAttachmentType = -1;
	protected String mConfirmationId;
	protected int mStatus;

	protected Message() {
	}

	/**
	 * The tag of a server confirmation body, or "" when the body is none.
	 */
	public static String getVippieConfId(String body) {
		return getTag(body, CONF_MARK);
	}

	/**
	 * The tag of a body that asks for a confirmation, or "" when it asks for none.
	 */
	public static String getVippieIDId(String body) {
		return getTag(body, ID_MARK);
	}

	public static String createOnIncomingMessageConfirmationId(String tag) {
		return CONF_MARK + tag + "]";
	}

	/**
	 * A random UUID string of 36 characters, so tags of different messages do not repeat in
	 * practice.
	 */
	public static String createOnOutgoingMessageConfirmationId() {
		return UUID.randomUUID().toString();
	}

	public static String trimConfirmationMark(String body) {
		String tag = getVippieIDId(body);
		// Example: "~[ID:abc]hello" has tag "abc", so the text from index 5 + 3 + 1 = 9, "hello",
		// is returned.
		return "".equals(tag) ? body : body.substring(ID_MARK.length() + tag.length() + 1);
	}

	private static String getTag(String body, String mark) {
		if (body != null && body.startsWith(mark)) {
			// The search starts after the mark, and end must exceed the mark length, so "~[ID:]x"
			// with an empty tag gives "", as does a body with no ']'.
			int end = body.indexOf(']', mark.length());
			if (end > mark.length()) {
				return body.substring(mark.length(), end);
			}
		}
		return "";
	}

	/**
	 * The mark put before the body on the wire.
	 */
	public String getVippieConfirmationId() {
		// getTag with ID_MARK reads this mark back, and trimConfirmationMark strips it.
		return ID_MARK + mConfirmationId + "]";
	}

	public String getConfirmationId() {
		return mConfirmationId;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getLogin() {
		return mLogin;
	}

	public long getId() {
		return mId;
	}

	public int getDirection() {
		return mDirection;
	}

	public int getType() {
		return mType;
	}

	public int getAttachmentType() {
		return mAttachmentType;
	}

	public String getBody() {
		return mBody;
	}

	public boolean isDelivered() {
		return mStatus == 2;
	}

	public boolean isSent() {
		// Delivered (2) counts as sent too; waiting (0) and failed (-1) do not.
		return mStatus >= 1;
	}

	public Date getDate() {
		return mDate;
	}
}
