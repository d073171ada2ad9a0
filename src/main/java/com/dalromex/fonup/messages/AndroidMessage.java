/*
 * A Message whose fields match the columns of the messages table. MessagesRepository builds one
 * per row and writes back the id after inserting. The two factories fix the direction and status
 * of new messages.
 */
package com.dalromex.fonup.messages;

import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.jalvatra.messages.Message;

import java.util.Date;

/**
 * A message kept in the app's messages table.
 */
public class AndroidMessage extends Message {

	/**
	 * The fields are inherited from Message and set directly; id -1 means the message is not
	 * stored yet.
	 */
	AndroidMessage(long id, int direction, int type, String address, String login, String body, Date date, int attachmentType, String confirmationId, int status) {
		mId = id;
		mDirection = direction;
		mType = type;
		mAddress = address;
		mLogin = login;
		mBody = body;
		mDate = date;
		mAttachmentType = attachmentType;
		mConfirmationId = confirmationId;
		mStatus = status;
	}

	public static AndroidMessage createNewIncoming(int type, String address, String login, String body, Date date, int attachmentType) {
		// Direction 0 and status 1 for an incoming message.
		return new AndroidMessage(-1, 0, type, address, login, body, date, attachmentType, null, 1);
	}

	/**
	 * A new outgoing message, waiting for its send confirmation.
	 */
	static AndroidMessage createNewOutgoing(int type, String address, String login, String body, String confirmationId) {
		// Direction 1, status 0 and dated now; the attachment type is derived from the body.
		return new AndroidMessage(-1, 1, type, address, login, body, new Date(), AttachmentManager.getAttMessageType(body), confirmationId, 0);
	}

	/**
	 * Called by MessagesRepository.add with the row id returned by the insert.
	 */
	void setId(long id) {
		mId = id;
	}

	int getStatus() {
		return mStatus;
	}
}
