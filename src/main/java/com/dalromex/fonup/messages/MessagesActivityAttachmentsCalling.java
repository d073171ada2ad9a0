package com.dalromex.fonup.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.sip.SipUri;

/**
 * Sends an attachment to the peer of the current call.
 */
public class MessagesActivityAttachmentsCalling extends MessagesActivityCalling {

	public static Intent createStartIntent(Activity activity, SipUri uri) {
		return putPeer(new Intent(activity, MessagesActivityAttachmentsCalling.class), uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TODO(fill): pick a file and send it to mLogin through AttachmentManager as an attachment message
	}
}
