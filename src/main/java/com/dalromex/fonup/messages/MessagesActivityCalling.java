/*
 * Opens the conversation with a given SIP peer by putting its display name and user into the
 * extras that MessagesActivity reads.
 */
package com.dalromex.fonup.messages;

import android.app.Activity;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

/**
 * The conversation with the peer of the current call.
 */
public class MessagesActivityCalling extends MessagesActivity {

	public static Intent createStartIntent(Activity activity, SipUri uri) {
		return putPeer(new Intent(activity, MessagesActivityCalling.class), uri);
	}

	/**
	 * Shared with MessagesActivityAttachmentsCalling, so both screens fill the same extras.
	 */
	static Intent putPeer(Intent intent, SipUri uri) {
		intent.putExtra("MESSAGES_TYPE", 0);
		intent.putExtra("EXTRA_ADDRESS", uri.getDisplayName());
		intent.putExtra("EXTRA_LOGIN", uri.getUser());
		return intent;
	}
}
