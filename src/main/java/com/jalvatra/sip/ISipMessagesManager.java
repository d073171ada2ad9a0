/*
 * Sending of SIP MESSAGE and INFO requests. sendMessage returns whether the message was accepted
 * for sending, and listeners for received INFO are kept here beside notifyOnSipInfo.
 */
package com.jalvatra.sip;

import com.dalromex.fonup.sip.IOnSipInfoListener;

import java.util.Date;

/**
 * SIP MESSAGE and INFO.
 */
public interface ISipMessagesManager {

	/**
	 * messageTagId is passed on to the send hook; AbstractSiplinkManager uses "-1" for its
	 * requests.
	 */
	boolean sendMessage(Message message, String messageTagId);

	boolean sendInfo(String infoBody, String infoContentType, String callId, SipUri uri);

	void addInfoListener(IOnSipInfoListener listener);

	void removeInfoListener(IOnSipInfoListener listener);

	void notifyOnSipInfo(String displayName, String sipInfo);

	/**
	 * id is the SIP Call-ID of a received message, null for a new outgoing one.
	 */
	public static class Message {

		private final String mContentType;
		private final SipUri mUri;
		private final String mId;
		private final String mBody;
		/**
		 * Set when the Message object is built, not from a SIP header, so a received message
		 * carries its arrival time.
		 */
		private final Date mDate = new Date();

		public Message(String contentType, SipUri uri, String id, String body) {
			mContentType = contentType;
			mUri = uri;
			mId = id;
			mBody = body;
		}

		public String getContentType() {
			return mContentType;
		}

		public SipUri getUri() {
			return mUri;
		}

		public String getId() {
			return mId;
		}

		public String getBody() {
			return mBody;
		}

		public Date getDate() {
			return mDate;
		}
	}
}
