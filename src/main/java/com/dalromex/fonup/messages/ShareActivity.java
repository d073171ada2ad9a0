/*
 * Drives a share through three hops: onCreate opens the SIP manager and gives the launching intent
 * to ShareActionHelper, which calls back onRegistered; that opens the contacts screen in
 * phone-number mode for a result; onActivityResult then starts the conversation with the share's
 * data copied from this activity's own start intent. The activity finishes once the picker
 * returns, whether a number was picked or not.
 */
package com.dalromex.fonup.messages;

import android.content.Intent;
import android.os.Bundle;

import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.ContactsActivity;
import com.dalromex.fonup.util.ShareActionHelper;
import com.jalvatra.sip.SipUri;

/**
 * Takes an image, video or audio file that another app shares: waits for the SIP registration,
 * lets the user pick the number to send it to, then hands it on to that conversation, which sends
 * it as an attachment message.
 */
public class ShareActivity extends VippieActivity implements ShareActionHelper.IShareActionHelper {
	private static final int REQUEST_CODE_PICK_CONTACT = 10004;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a first start, so a recreated activity does not hand the share on, or lead to
		// the picker, a second time.
		if (savedInstanceState == null) {
			VippieApplication.openSipManager();
			new ShareActionHelper(this, this).handleShareFromIntentIfProvided(getIntent());
		}
	}

	@Override
	public void onRegistered() {
		Intent intent = new Intent(this, ContactsActivity.class);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, intent);
		startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// the picked number is the conversation's login and name, as a typed recipient is
			String number = ((SipUri) data.getParcelableExtra("uri")).getUser();
			Intent intent = MessagesActivityAttachmentsCalling.createStartIntent(this, SipUri.create(number, "", number, ""));
			ShareActionHelper.extractDataFromStartIntent(getIntent(), intent);
			startActivity(intent);
		}
		finish();
	}
}
