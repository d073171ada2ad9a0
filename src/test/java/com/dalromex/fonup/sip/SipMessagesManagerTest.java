/*
 * Tests the messages manager on a registered phone from both ends. Outgoing texts are typed on the
 * message screen and read back from the commands the stack received. Incoming traffic is faked as
 * broadcasts carrying the sender, content type, body and id as extras. INFO listeners, the siplink
 * messages that fetch stored items, and the voicemail count and list are checked the same way.
 */
package com.dalromex.fonup.sip;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.voicemail.MainVoicemailActivity;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SipMessagesManagerTest {
	private Phone mPhone;

	@Before
	public void start() {
		mPhone = RegisteredPhone.start("48601234567");
	}

	private void receive(String contentType, String body) {
		Intent intent = new Intent("com.dalromex.fonup.MESSAGE_RECEIVED").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra("EXTRA_MESSAGE_FROM", "\"Ann\" <sip:601234568@sip.example>").putExtra("EXTRA_CONTENT_TYPE", contentType);
		// The message id is "m" plus the body length, so two bodies of the same length, such as
		// the two empty siplink messages, arrive with the same id.
		RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra("EXTRA_MESSAGE_BODY", body).putExtra("EXTRA_MESSAGE_ID", "m" + body.length()));
		// settle() lets the receiver and any screen it opens finish before the test reads the
		// result.
		mPhone.settle();
	}

	/**
	 * Keeps the stack commands that start with the given text, in the order they were sent.
	 */
	private List<String> farEndGot(String start) {
		List<String> got = new ArrayList<String>();
		for (String received : ShadowPJSIPWrapper.RECEIVED) {
			if (received.startsWith(start)) {
				got.add(received);
			}
		}
		return got;
	}

	@Test
	public void cpimMessagesAreSentAndReadAsText() {
		// With this message type the outgoing text is wrapped. The sent command must carry a To
		// header for the peer and a text/plain Content-Type, and must end with the typed text
		// right after a ']'.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_key_message_type", "1").commit();
		VippieApplication.sendMessageWithLogin(mPhone.top(), SipUri.create("601234568", "", "Ann", ""));
		mPhone.settle();
		mPhone.act("type messages_text Hi");
		mPhone.act("tap messages_send");
		String sent = farEndGot("message sip:601234568@").get(0);
		assertTrue(sent, sent.contains("\r\nTo: <sip:601234568@") && sent.contains("Content-Type: text/plain") && sent.endsWith("]Hi"));
		// The incoming body is built by MessageCPIM, as another device would send it, and the list
		// row must show only the plain text.
		receive("message/cpim", new MessageCPIM().generate(SipUri.create("48601234567", "sip.example", null, ""), null, new Date(), "Hello").getBody());
		assertTrue(mPhone.screen().contains("messages_list_row_text TextView \"Hello\""));
	}

	/** An INFO whose From has no display name reaches the INFO listeners without one. */
	@Test
	public void infoWithoutADisplayNameReachesTheListeners() {
		final List<String> got = new ArrayList<String>();
		VippieApplication.getSipManager().getMassagesManager().addInfoListener(new IOnSipInfoListener() {
			public void onSipInfo(String displayName, String content) {
				got.add(displayName + "|" + content);
			}
		});
		for (String xml : new String[] { "<?xml?><info>a</info>", "<?xml version=\"1.0\"?><info>b</info>" }) {
			Intent intent = new Intent("com.dalromex.fonup.SIP_INFO_MSG").setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The raw INFO request is passed whole in one extra; its From is a bare URI in angle
			// brackets with no name before it.
			RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra("EXTRA_SIP_INFO_BODY", "INFO sip:48601234567@sip.example SIP/2.0\r\nFrom: <sip:601234568@sip.example>\r\n\r\n" + xml));
			mPhone.settle();
		}
		// Each listener call is stored as name|content. The empty part before each bar shows the
		// display name arrived as an empty string, for XML both with and without a version.
		assertEquals("[|<?xml?><info>a</info>, |<?xml version=\"1.0\"?><info>b</info>]", got.toString());
	}

	@Test
	public void firstSiplinkMessageFetchesOfflineSmsAndVoicemail() {
		receive("application/siplink", "");
		receive("application/siplink", "");
		// Two siplink messages in give exactly two requests out, sms first and voicemail second,
		// not a pair for each.
		assertEquals(2, farEndGot("message sip:siplink@").size());
		assertTrue(farEndGot("message sip:siplink@").get(0).endsWith(" sms"));
		assertTrue(farEndGot("message sip:siplink@").get(1).endsWith(" voicemail"));
	}

	@Test
	public void voicemailCountShowsAndItsMessagesAreListedToCall() throws Exception {
		// The message-waiting body reports 2 new voice messages, and the notification text must
		// carry that count.
		String screen = mPhone.act("mwi Messages-Waiting: yes\\nVoice-Message: 2/5 (0/0)");
		assertTrue(screen, screen.contains("notification: New voice messages: You have 2 new voice messages"));
		// A message from 300400 carries a voicemail record with item 7 and caller 601234568;
		// opening the voice notification then lists it.
		mPhone.act("message 300400 ~[VM I:'7' F:'601234568']");
		mPhone.act("notification voice");
		assertEquals(MainVoicemailActivity.class, mPhone.top().getClass());
		assertEquals("601234568", ((TextView) mPhone.find("text1")).getText().toString());
		// the call screen shows the voice message's caller
		assertTrue(mPhone.act("item voicemail_list 0").contains("active_call_uri TextView \"601234568\""));
		final List<String> calls = new ArrayList<String>();
		VippieApplication.getSipManager().getCallManager().requestCalls(new ISipCallsManager.ISipCallsManagerListener() {
			public void onCalls(ISipCall[] all, ISipCall active) {
				calls.add(active.getUri().getUser());
			}
		});
		// The placed call's user joins the message's sender, "msg" and the item id: 300400, msg,
		// 7.
		assertEquals("[300400msg7]", calls.toString());
	}
}
