package com.dalromex.fonup.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.ContactInputPanel;
import com.dalromex.fonup.messages.widget.MessagesListAdapter;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Date;

/**
 * A conversation. Extras: "MESSAGES_TYPE" (0 SIP), "EXTRA_ADDRESS" (display name) and
 * "EXTRA_LOGIN" (the peer's login). Without a login the recipient is typed or picked first.
 */
public class MessagesActivity extends VippieActivity implements MessagesRepository.OnMessagesChangeListener, IAddressHandler {
	protected String mLogin;
	protected String mAddress;
	private ContactInputPanel mInputPanel;
	private MessagesListAdapter mAdapter;
	private EditText mText;
	private String mMessage;
	private String mWireBody;
	private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_activity);
		mInputPanel = new ContactInputPanel(this);
		mAdapter = new MessagesListAdapter(this);
		((ListView) findViewById(R.id.messages_list)).setAdapter(mAdapter);
		mText = (EditText) findViewById(R.id.messages_text);
		findViewById(R.id.messages_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		MessagesRepository.getInstance().addListener(this);
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.getSipManager().getAttachmentManager().setOnProgressChangeListener(mAdapter);
	}

	@Override
	protected void onDestroy() {
		MessagesRepository.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mInputPanel.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void readIntent(Intent intent) {
		mAddress = intent.getStringExtra("EXTRA_ADDRESS");
		mLogin = intent.getStringExtra("EXTRA_LOGIN");
		refresh();
	}

	private void refresh() {
		mInputPanel.setVisible(mLogin == null);
		if (mLogin != null) {
			mAdapter.setEntries(MessagesRepository.getInstance().fetch(mLogin));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessagesChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void send() {
		if (mLogin == null) {
			String recipient = mInputPanel.getContactEditText().getText().toString().trim();
			if (recipient.length() == 0) {
				return;
			}
			mLogin = SipUri.parse(recipient).getUser();
			mAddress = mLogin;
		}
		String text = mText.getText().toString();
		if (text.trim().length() == 0) {
			return;
		}
		mText.setText("");
		send(text, MessageBodyEscapingHelper.escape(text));
	}

	/**
	 * Stores body in the conversation and sends it as wireBody: typed text escaped, a command
	 * body as it is.
	 */
	protected void send(String body, String wireBody) {
		mMessage = body;
		mWireBody = wireBody;
		mAddressHandleDispatcher.dispatch(SipUri.create(mLogin, "", mAddress, "").getUriStringWithSchemeWithDisplayname(), this);
		refresh();
	}

	/**
	 * Stores the message, then sends the confirmation mark and the wire body; a failed send marks
	 * the message failed.
	 */
	@Override
	public void handleAsSipAddress(String address) {
		SipUri uri = SipUri.parse(address);
		Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(uri.getDisplayName(), mMessage, uri.getUser(), 0, false,
				Message.createOnOutgoingMessageConfirmationId());
		if (message != null && !sendMessage(uri, message.getVippieConfirmationId() + mWireBody, message.getConfirmationId())) {
			VippieApplication.getMessagesRepository().confirmMesssageSent(message.getAddress(), message.getConfirmationId(), false);
		}
	}

	@Override
	public void handleAsXmppAddress(String address) {
	}

	@Override
	public void handleUnresolvedAddress(String address) {
		Log.e("MessagesActivity - unresolved address: " + address);
	}

	/**
	 * As the push pop-up sends: to the Vippie login of the number when known, as Message/CPIM when
	 * the settings ask for it, else as text/plain.
	 */
	protected boolean sendMessage(SipUri receiver, String body, String confirmationId) {
		SipUri uri = VippieApplication.getProperDestinationHost(VippieApplication.changeToVippieCall(receiver));
		ISipMessagesManager.Message msg;
		if (VippieApplication.getSettings().getMessageType() == 1) {
			SipProfile profile = VippieApplication.getSipManager().getSipProfile();
			SipUri from = profile != null ? new SipUri(profile.userName, profile.proxy, profile.displayName, "") : null;
			msg = new MessageCPIM().generate(uri, from, new Date(), body);
		} else {
			msg = new ISipMessagesManager.Message("text/plain", uri, null, body);
		}
		return VippieApplication.getSipManager().getMassagesManager().sendMessage(msg, confirmationId);
	}
}
