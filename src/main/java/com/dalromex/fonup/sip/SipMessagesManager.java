/*
 * Handles SIP text messages and SIP INFO for the app. An incoming message is either a delivery
 * confirmation, which updates the repository, or content to store, acknowledge and notify about.
 * MessagesReceiver turns service broadcasts into message objects, send-status updates or INFO
 * notifications for the registered listeners. Outgoing messages and INFO requests are addressed to
 * the profile's proxy when their URI has no host, and they are sent through the static binder from
 * SipManager.getService().
 */
package com.dalromex.fonup.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.dalromex.fonup.features.voicemail.MainVoicemailActivity;
import com.dalromex.fonup.messages.AndroidMessage;
import com.dalromex.fonup.util.NotificationHelper;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ContentTypeHandler;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class aimed to manage flow of SIP messages
 *
 */

public class SipMessagesManager extends AbstractSipMessagesManager implements ISipPresenceManager.ISipPresenceListener {

	/**
	 * Constructed only within the package; the presence callbacks below are received and ignored.
	 */
	protected SipMessagesManager() {
	}
	@Override
	public void onPresenceChanged(SipUri uri, int status, String pidf) {
	}
	@Override
	public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri,
			int pending) {
	}
	@Override
	public void onAllPresencesChanged() {
	}
	@Override
	public void onPresenceHasAlc(SipUri uri, String alias) {
	}
	@Override
	protected void onNewMessage(ISipMessagesManager.Message sipMessage) {
		// Branching relies on the tag helpers returning an empty string when no tag is present. A
		// confirmation-tagged body only marks the outgoing message delivered and never reaches
		// super.onNewMessage.
		IMessagesRepository repo = VippieApplication.getMessagesRepository();
		String body = sipMessage.getBody();
		String confTag = com.jalvatra.messages.Message.getVippieConfId(body);
		if (!"".equals(confTag)) {
			//one of our outgoing sms-es confirmed by server - updating db
			Log.i("Sip messages manager: confirming outgoing sms: " + body);
			repo.confirmMessageDelivered(confTag);
		} else {
			//checking vippieid
			confTag = com.jalvatra.messages.Message.getVippieIDId(body);
			if (!"".equals(confTag)) {
				// A body carrying an id tag is acknowledged back to the sender's user at the
				// server SipServersManager picks for that login, with message tag -1; an empty
				// sender user skips the acknowledgement.
				String confirmation = com.jalvatra.messages.Message.createOnIncomingMessageConfirmationId(confTag);
				String fromUser = sipMessage.getUri().getUser();
				if (!"".equals(fromUser)) {
					SipUri confirmationUri = SipUri.create(fromUser, SipServersManager.getServerForLogin(fromUser), "", "");
					ISipMessagesManager.Message serverConfirmation = new ISipMessagesManager.Message("text/plain", confirmationUri, null, confirmation);
					Log.i("Sip messages manager: confirming incoming sms for: " + confirmationUri.getUriString());
					sendMessage(serverConfirmation, "-1");
				} else {
					Log.e("Sip messages manager: problem confirming incoming sms for: " + sipMessage.getUri());
				}
			}
			// The stripped body is the text that gets stored and shown in the notification.
			body = com.jalvatra.messages.Message.trimConfirmationMark(body);
			// Only messages with a display name are stored and notified; the others still go to
			// super.onNewMessage.
			if (sipMessage.getUri().getDisplayName() != null) {
				AndroidMessage m = AndroidMessage.createNewIncoming(0, sipMessage.getUri().getDisplayName(), sipMessage.getUri().getUser(), body, sipMessage.getDate(), AttachmentManager.getAttMessageType(body));
				repo.add(m, false);

				ArrayList<String> lastRecievedMessageIDs = VippieApplication.getLastRecievedMessageIDs();
				// An id found in the recently received list is still stored but not notified, and
				// the id is removed, so a later copy would notify again.
				if(lastRecievedMessageIDs != null && lastRecievedMessageIDs.contains(sipMessage.getId())) {
					Log.i("SipMessagesManager: Message already recieved, ignoring.");
					VippieApplication.removeLastRecievedMessageID(sipMessage.getId());
				} else {
					NotificationHelper.showMessageNotification(0, VippieApplication.getContext(), sipMessage.getUri().getDisplayName(), body, sipMessage.getUri().getUser());
				}
			}
			super.onNewMessage(sipMessage);
		}
	}
	@Override
	protected void onSendMessage(ISipMessagesManager.Message message, String messateTagId) {
		super.onSendMessage(message, messateTagId);
	}
	



	public static class MessagesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each action is checked in its own if, so a single intent is tested against every
			// branch in turn.
			if ("com.dalromex.fonup.MESSAGE_RECEIVED".equals(action)) {

				String from = intent.getStringExtra("EXTRA_MESSAGE_FROM");
				String contentType = intent.getStringExtra("EXTRA_CONTENT_TYPE");
				String body = intent.getStringExtra("EXTRA_MESSAGE_BODY");
				String messageId = intent.getStringExtra("EXTRA_MESSAGE_ID");

				Log.i("Message Received: form=" + from + " content-type: " + contentType
						+ " body: " + body + " messageId=" + messageId);

				ISipMessagesManager.Message sipMessage = new ISipMessagesManager.Message(
						contentType, SipUri.parse(from), messageId, body);
				
				// Content is dispatched by content type first; the body is then also passed to
				// voicemail parsing whatever its type.
				ContentTypeHandler.handleContent(VippieApplication.getSipManager(), sipMessage);
				// parse voice mail notifications
				MainVoicemailActivity.parse(body);				
			}

			if ("com.dalromex.fonup.MESSAGE_SEND_STATUS".equals(action)) {

				String to = intent.getStringExtra("EXTRA_MESSAGE_TO");
				String messageId = intent.getStringExtra("EXTRA_MESSAGE_CONFIRMATION_ID");
				// Example: status 200 or 299 confirms the message as sent, while 180, 404 or a
				// missing extra (default -1) marks it failed.
				int status = intent.getIntExtra("EXTRA_STATUS", -1);
				IMessagesRepository repo = VippieApplication.getMessagesRepository();

				if (status >= 200 && status < 300) {
					repo.confirmMesssageSent(to, messageId, true);
					Log.d("Sip Messages confirm: " + to);
					
				} else {
					repo.confirmMesssageSent(to, messageId, false);
					Log.d("Sip Messages not confirm: " + to);
					
				}
			}
			
			//SIP INFO
			if ("com.dalromex.fonup.SIP_INFO_MSG".equals(action)) {
				String sipInfoBody = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
				String displayName = getDisplaynameFromSipInfo(sipInfoBody);
				String xml = getXmlFromSipInfo(sipInfoBody);
				
				// INFO bodies without an embedded XML part are dropped; the display name may be
				// empty.
				if (!"".equals(xml)) {
					VippieApplication.getSipManager().getMassagesManager()
							.notifyOnSipInfo(displayName, xml);
				}
			}
		}
	}
	

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);		
	}
	
	@Override
	protected void close() {
		super.close();		
	}
	
	
	/**
	 * A copy-on-write set, so a duplicate listener is ignored and notifyOnSipInfo can iterate
	 * while listeners add or remove themselves.
	 */
	private final CopyOnWriteArraySet<IOnSipInfoListener> mListeners = new CopyOnWriteArraySet<IOnSipInfoListener>();
	
	@Override
	public void addInfoListener(IOnSipInfoListener listener) {
		mListeners.add(listener);		
	}

	@Override
	public void removeInfoListener(IOnSipInfoListener listener) {
		mListeners.remove(listener);	
	}

	@Override
	public void notifyOnSipInfo(String displayName, String sipInfo) {
		for (IOnSipInfoListener l : mListeners) {
			l.onSipInfo(displayName, sipInfo);
		}
	}
	
	public static String getXmlFromSipInfo(String sipInfo) {
		String xml = "";
		try {
			// Example: with '<?xml' at index 40 and '</info>' at index 200, the result covers
			// characters 40 through 206. An XML prolog at index 0 yields an empty string because
			// xmlStart must be positive, and any exception is logged and also yields an empty
			// string.
			int xmlStart = sipInfo.indexOf("<?xml");
			// end index just past the closing "</info>" tag
			int xmlStop = sipInfo.indexOf("</info>", xmlStart) + 7;
			if (xmlStart > 0 && xmlStop > 0) {
				xml = sipInfo.substring(xmlStart, xmlStop);
			}
		}
		catch (Exception e) {
			Log.e("SipMessagesManager: error parsing sipinfo: "+sipInfo, e);
		}
		return xml;
	}
	
	public static String getDisplaynameFromSipInfo(String sipInfo) {
		// indexOf returns -1 when the header is absent, which becomes 6 after adding the
		// seven-character prefix, hence the check for values below 7. Example: 'From: "Desk"
		// <...>' at index 0 gives dn_start 7 and returns Desk.
		int dn_start = sipInfo.indexOf("From: \"")+7;
		int dn_stop = sipInfo.indexOf("\"", dn_start);		
		// a From header without a quoted display name gives none
		if (dn_start < 7 || dn_stop < 0) {
			return "";
		}
		return sipInfo.substring(dn_start, dn_stop);		
	}

	@Override
	public boolean sendInfo(String infoBody, String infoContentType, String callId, SipUri uri) {
		try {
			SipUri toUri = uri;
	
			// A host-less URI gets the profile proxy as its host, with the port appended unless it
			// is 5060; proxy p with port 5080 gives p:5080. The body is ended with CRLF before
			// sending.
			if (uri.hasEmptyHost()) {
				SipProfile profile = getSipManager().getSipProfile();
				toUri = SipUri
						.create(uri, (profile.port == 5060) ? profile.proxy
								: profile.proxy + ":" + profile.port);
			}
			
			boolean result = SipManager.getService().sendInfo(infoBody+"\r\n",
					toUri.getUriStringWithScheme(), infoContentType, callId);
			Log.d("SipMessagesManager message sent: " + result);
			return result;
		} catch (Exception e) {
			Log.e(e);
		}
		
		return false;		
	}
	
	@Override
	public boolean sendMessage(ISipMessagesManager.Message message, String messageTagId) {
		try {
			SipUri toUri = message.getUri();
	
			if (toUri.hasEmptyHost()) {
				SipProfile profile = getSipManager().getSipProfile();
				toUri = SipUri
						.create(toUri, (profile.port == 5060) ? profile.proxy
								: profile.proxy + ":" + profile.port);
			}
	
			boolean result = SipManager.getService().sendMessage(message.getBody(),
					toUri.getUriStringWithScheme(), message.getContentType(),
					message.getId(), messageTagId);
	
			Log.d("SipMessagesManager message sent: " + result);
			// The base sendMessage runs only when the service reported success; any exception,
			// including one from a null service, returns false.
			return result && super.sendMessage(message, messageTagId);
		} catch (Exception e) {
			Log.e(e);
		}
	
		return false;
	}
	
}
