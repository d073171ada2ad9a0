/*
 * Shows one conversation and sends messages in it. readIntent sets mLogin and mAddress, and
 * refresh reloads the list from MessagesRepository, which calls back on every change. Sending
 * keeps the text in mMessage and mWireBody and builds a SIP URI for the peer.
 * AddressHandleDispatcher then calls handleAsSipAddress, which stores the message and sends it
 * with its confirmation id. Subclasses reuse send(body, wireBody) and sendMessage for other
 * content.
 */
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
import com.dalromex.fonup.features.geolocation.MapActivity;
import com.dalromex.fonup.features.geolocation.VippieMark;
import com.dalromex.fonup.messages.widget.MessagesListAdapter;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation. Extras: "MESSAGES_TYPE" (0 SIP), "EXTRA_ADDRESS" (display name) and
 * "EXTRA_LOGIN" (the peer's login). Without a login the recipient is typed or picked first. Text,
 * a location picked on the map, or (MessagesActivityAttachmentsCalling) a file can be sent.
 */
public class MessagesActivity extends VippieActivity implements MessagesRepository.OnMessagesChangeListener, IAddressHandler {
	/**
	 * Request code of the map picker, distinct from 10002, the file picker's code in
	 * MessagesActivityAttachmentsCalling.
	 */
	private static final int REQUEST_CODE_PICK_LOCATION = 10003;
	protected String mLogin;
	protected String mAddress;
	private ContactInputPanel mInputPanel;
	private MessagesListAdapter mAdapter;
	private EditText mText;
	/**
	 * mMessage and mWireBody carry the body from send to handleAsSipAddress, because the
	 * dispatcher passes only the address.
	 */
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
		findViewById(R.id.messages_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessagesActivity.this, MapActivity.class);
				intent.putExtra(MapActivity.INTENT_MARKERS_TO_SEND, true);
				startActivityForResult(intent, REQUEST_CODE_PICK_LOCATION);
			}
		});
		// Registered here and removed in onDestroy, so the list follows changes for as long as the
		// activity exists.
		MessagesRepository.getInstance().addListener(this);
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for later reads.
		setIntent(intent);
		readIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attachment upload progress goes to this conversation's adapter while it is in front.
		VippieApplication.getSipManager().getAttachmentManager().setOnProgressChangeListener(mAdapter);
	}

	@Override
	protected void onDestroy() {
		MessagesRepository.getInstance().removeListener(this);
		super.onDestroy();
	}

	/**
	 * A location picked on the map is sent as ~[LOC J:'{"z":zoom,"m":[{"la":..,"lo":..,"t":..}]}'].
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Needs a known recipient; without mLogin a picked location is dropped.
		if (requestCode == REQUEST_CODE_PICK_LOCATION && resultCode == RESULT_OK && mLogin != null) {
			try {
				JSONArray marks = new JSONArray();
				// The map returns its marks under the same extra key that asked it to pick them.
				for (VippieMark mark : (List<VippieMark>) data.getSerializableExtra(MapActivity.INTENT_MARKERS_TO_SEND)) {
					marks.put(new JSONObject().put("la", mark.getLatLng().latitude).put("lo", mark.getLatLng().longitude).put("t", mark.getText()));
				}
				// Zoom defaults to 15 when the extra is missing. The command is stored and sent
				// unescaped.
				String body = "~[LOC J:'" + new JSONObject().put("z", data.getFloatExtra(MapActivity.INTENT_RECEIVED_ZOOM, 15)).put("m", marks) + "']";
				send(body, body);
			} catch (JSONException e) {
				Log.e("MessagesActivity: location not sent", e);
			}
		} else if (!mInputPanel.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void readIntent(Intent intent) {
		// A missing extra gives null, which shows the recipient input instead of a conversation.
		mAddress = intent.getStringExtra("EXTRA_ADDRESS");
		mLogin = intent.getStringExtra("EXTRA_LOGIN");
		refresh();
	}

	private void refresh() {
		// The recipient input is shown only while no peer is known.
		mInputPanel.setVisible(mLogin == null);
		if (mLogin != null) {
			mAdapter.setEntries(MessagesRepository.getInstance().fetch(mLogin));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessagesChanged() {
		// The repository calls this on whatever thread made the change, so the refresh is posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void send() {
		if (mLogin == null) {
			// A typed recipient such as "sip:ann@host" is reduced to its user part, which then
			// serves as both login and address.
			String recipient = mInputPanel.getContactEditText().getText().toString().trim();
			if (recipient.length() == 0) {
				return;
			}
			mLogin = SipUri.parse(recipient).getUser();
			mAddress = mLogin;
		}
		String text = mText.getText().toString();
		// Blank text sends nothing and leaves the field as it is; the field is cleared only when
		// something is sent.
		if (text.trim().length() == 0) {
			return;
		}
		mText.setText("");
		// Typed text is escaped so that a leading "~[" travels as text and not as a command.
		send(text, MessageBodyEscapingHelper.escape(text));
	}

	/**
	 * Stores body in the conversation and sends it as wireBody: typed text escaped, a command
	 * body as it is.
	 */
	protected void send(String body, String wireBody) {
		mMessage = body;
		mWireBody = wireBody;
		// dispatch calls back into this activity on the same thread, so mMessage and mWireBody are
		// still set when the handler runs.
		mAddressHandleDispatcher.dispatch(SipUri.create(mLogin, "", mAddress, "").getUriStringWithSchemeWithDisplayname(), this);
		// Refreshing here also picks up a login that was just typed.
		refresh();
	}

	/**
	 * Stores the message, then sends the confirmation mark and the wire body; a failed send marks
	 * the message failed.
	 */
	@Override
	public void handleAsSipAddress(String address) {
		SipUri uri = SipUri.parse(address);
		// Stored under the URI's display name and user, with type 0 and listeners notified.
		Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(uri.getDisplayName(), mMessage, uri.getUser(), 0, false,
				Message.createOnOutgoingMessageConfirmationId());
		// The wire body is prefixed with the Vippie confirmation id. Nothing is sent when storing
		// failed.
		if (message != null && !sendMessage(uri, message.getVippieConfirmationId() + mWireBody, message.getConfirmationId())) {
			// Marks the stored message failed (-1), since confirmMesssageSent changes only a
			// message still at status 0.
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
		// Message type 1 in the settings selects CPIM.
		if (VippieApplication.getSettings().getMessageType() == 1) {
			SipProfile profile = VippieApplication.getSipManager().getSipProfile();
			// Without a SIP profile, the CPIM sender is left null.
			SipUri from = profile != null ? new SipUri(profile.userName, profile.proxy, profile.displayName, "") : null;
			msg = new MessageCPIM().generate(uri, from, new Date(), body);
		} else {
			msg = new ISipMessagesManager.Message("text/plain", uri, null, body);
		}
		// Returns the manager's send result; false makes handleAsSipAddress mark the message
		// failed.
		return VippieApplication.getSipManager().getMassagesManager().sendMessage(msg, confirmationId);
	}
}
