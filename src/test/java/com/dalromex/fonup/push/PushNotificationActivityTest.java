/*
 * Checks the pop-up shown for each push kind and where each of its buttons leads, on a phone
 * registered before each test. Pushes go to the harness as key=value text: type selects the kind
 * (the table in the first test pairs 0 with calls, 1 messages, 2 voicemail, 3 social, 4 payment
 * and 5 feedback), and cl and cdn give the caller's number and display name. calls() lists the
 * calls the SIP manager holds, and assertConversationWithAnn() checks that a button opened the
 * conversation with the far end.
 */
package com.dalromex.fonup.push;

import android.app.KeyguardManager;
import android.content.Context;
import android.widget.TextView;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.RegisteredPhone;
import com.dalromex.fonup.dialer.BaseCallingActivity;
import com.dalromex.fonup.dialer.DialerActivity;
import com.dalromex.fonup.dialer.FeedbackActivity;
import com.dalromex.fonup.features.recharge.RechargeActivity;
import com.dalromex.fonup.features.voicemail.MainVoicemailActivity;
import com.dalromex.fonup.messages.MessagesActivity;
import com.dalromex.fonup.messages.MessagesRepository;
import com.dalromex.fonup.service.SipService;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {
	private Phone mPhone;

	@Before
	public void start() {
		mPhone = RegisteredPhone.start("48601234567");
	}

	private void assertConversationWithAnn() {
		assertEquals(MessagesActivity.class, mPhone.top().getClass());
		assertEquals("601234568", mPhone.top().getIntent().getStringExtra("EXTRA_LOGIN"));
		assertEquals("Ann", mPhone.top().getIntent().getStringExtra("EXTRA_ADDRESS"));
	}

	/**
	 * The list is returned right after the request, so it only holds calls if the manager answers
	 * the listener before requestCalls returns.
	 */
	private List<String> calls() throws Exception {
		final List<String> calls = new ArrayList<String>();
		VippieApplication.getSipManager().getCallManager().requestCalls(new ISipCallsManager.ISipCallsManagerListener() {
			public void onCalls(ISipCall[] all, ISipCall active) {
				for (ISipCall call : all) {
					// Each call is written as its user, with " video" added when video was
					// requested.
					calls.add(call.getUri().getUser() + (call.isVideoRequested() ? " video" : ""));
				}
			}
		});
		return calls;
	}

	@Test
	public void eachPushShowsItsContentWithItsButtons() {
		// Triples of push arguments, expected status title and a button that must be present; type
		// 0 is an incoming call with key=incoming_call and a missed call without it.
		String[] pushes = { "type=0 cl=601234568 cdn=Ann key=incoming_call", "Incoming call", "push_call_info_reject",
				"type=0 cl=601234568 cdn=Ann", "Missed call", "push_call_info_video", "type=2 cl=601234568 cdn=Ann", "New voice message",
				"push_voicemail_freecall", "type=3 cl=601234568 cdn=Ann os=and", "Your friend joined", "push_social_vippie_call",
				"type=4", "Payment required", "push_payment_recharge", "type=5", "How do you like FONup?", "push_feedback_negative",
				"type=1 cl=601234568 cdn=Ann msg=Lunch at 1?", "New message", "push_message_video" };
		for (int i = 0; i < pushes.length; i += 3) {
			String screen = mPhone.act("push " + pushes[i]);
			assertTrue(screen, screen.contains("call_status TextView \"" + pushes[i + 1] + "\""));
			assertNotNull(mPhone.find(pushes[i + 2]));
		}
		// After 29 seconds the last pop-up still shows its message.
		assertTrue(mPhone.act("wait 29").contains("\"Lunch at 1?\""));
		// 1.5 seconds later the pop-up has timed out: the screen's first line is "== " plus the
		// top activity, and substring(3) strips that marker to leave DialerActivity.
		assertEquals("com.dalromex.fonup.dialer.DialerActivity", mPhone.act("wait 1.5").split("\n")[0].substring(3));
	}

	@Test
	public void messagePushOpensTheConversation() {
		mPhone.act("push type=1 cl=601234568 cdn=Ann msg=Hi");
		mPhone.act("tap push_message_text");
		assertConversationWithAnn();
	}

	/** The lock screen that the pop-up put aside for the conversation comes back with the pop-up's timeout. */
	@Test
	public void theLockScreenReturnsAfterTheConversationOpened() {
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		// A keyguard lock taken through the shadow, so its enabled state can be read.
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
		mPhone.act("push type=1 cl=601234568 cdn=Ann msg=Hi");
		mPhone.act("tap push_message_text");
		// Opening the conversation puts the lock screen aside.
		assertFalse(lock.isEnabled());
		mPhone.act("wait 30");
		// After the pop-up's 30-second timeout the lock screen is enabled again.
		assertTrue(lock.isEnabled());
	}

	@Test
	public void missedCallPushAnswersByMessage() {
		mPhone.act("push type=0 cl=601234568 cdn=Ann");
		mPhone.act("tap push_call_info_sms");
		assertConversationWithAnn();
	}

	@Test
	public void voicemailPushOpensTheVoicemailOrTheConversation() {
		mPhone.act("push type=2 cl=601234568 cdn=Ann");
		// Listen opens the voicemail screen; a second push is needed because the first pop-up is
		// gone.
		mPhone.act("tap push_voicemail_listen_btn");
		assertEquals(MainVoicemailActivity.class, mPhone.top().getClass());
		mPhone.act("push type=2 cl=601234568 cdn=Ann");
		mPhone.act("tap push_voicemail_freesms");
		assertConversationWithAnn();
	}

	@Test
	public void socialPushShowsThePlatform() {
		mPhone.act("push type=3 cl=601234568 cdn=Ann os=and");
		// Index 2 of the compound drawables is the right-hand one, where the friend's platform is
		// shown.
		assertNotNull(((TextView) mPhone.find("push_call_info_display_name")).getCompoundDrawables()[2]);
	}

	@Test
	public void paymentPushLeadsToRecharge() {
		mPhone.act("push type=4");
		mPhone.act("tap push_payment_recharge");
		assertEquals(RechargeActivity.class, mPhone.top().getClass());
	}

	@Test
	public void feedbackPushLeadsToTheMarketOrTheFeedbackForm() {
		mPhone.act("push type=5");
		mPhone.act("tap push_feedback_positive");
		String screen = mPhone.act("wait 4");
		// The positive answer opens the market page after a delay, hence the 4-second wait.
		assertTrue(screen, screen.contains("market://details?id=unique.packagename"));
		mPhone.act("push type=5");
		mPhone.act("tap push_feedback_negative");
		// The negative answer, once its pop-up is closed, leads to the feedback form.
		mPhone.act("tap message_notification_close_btn");
		assertEquals(FeedbackActivity.class, mPhone.top().getClass());
	}

	@Test
	public void messagePushRepliesAtOnce() {
		mPhone.act("push type=1 cl=601234568 cdn=Ann msg=Lunch?");
		mPhone.act("type push_message_reply Sure");
		mPhone.act("tap push_message_send");
		// Replying from the pop-up sends at once and leaves the dialer on top.
		assertEquals(DialerActivity.class, mPhone.top().getClass());
		String sent = ShadowPJSIPWrapper.RECEIVED.get(ShadowPJSIPWrapper.RECEIVED.size() - 1);
		// The last SIP send goes to the far end, with the reply text after the id tag.
		assertTrue(sent, sent.startsWith("message sip:601234568@") && sent.endsWith("]Sure"));
		assertTrue(MessagesRepository.getInstance().fetch("601234568").get(0).isDelivered());
	}

	@Test
	public void messagePushCallsBack() throws Exception {
		mPhone.act("push type=1 cl=601234568 cdn=Ann msg=Call me");
		mPhone.act("tap push_message_video");
		// The video button places one video call to the sender.
		assertEquals("[601234568 video]", calls().toString());
	}

	/** Answered, the parked call rings on the call screen, where answering picks it up once through the parking number. */
	@Test
	public void incomingCallPushIsAnsweredOrRejected() throws Exception {
		mPhone.act("push type=0 cl=601234568 cdn=Ann key=incoming_call");
		// Rejecting closes the pop-up and returns to the dialer.
		mPhone.act("tap push_call_info_reject");
		assertEquals(DialerActivity.class, mPhone.top().getClass());
		ShadowPJSIPWrapper.answers(0);
		// replaces=abc names the parked call that answering must pick up.
		mPhone.act("push type=0 cl=601234568 cdn=Ann key=incoming_call replaces=abc");
		mPhone.act("tap push_call_info_answer");
		assertEquals(BaseCallingActivity.class, mPhone.top().getClass());
		assertTrue(calls().get(0).startsWith("601234568"));
		// while the pickup rings no second answer is offered
		assertFalse(mPhone.act("slide lock call_operation_answer_audio").contains("call_operation_answer_audio"));
		assertTrue(mPhone.act("answer").contains("active_call_time"));
		String pickup = "parking sip:9999@sip.example;lr;transport=tls abc";
		assertTrue(ShadowPJSIPWrapper.RECEIVED.contains(pickup));
		// indexOf equal to lastIndexOf shows that the parking pickup was sent exactly once.
		assertEquals(ShadowPJSIPWrapper.RECEIVED.indexOf(pickup), ShadowPJSIPWrapper.RECEIVED.lastIndexOf(pickup));
	}

	@Test
	public void closingThePopUpOfAPushThatStartedTheAppEndsIt() {
		// Back closes the app, so the push that follows starts it.
		mPhone.act("back");
		mPhone.act("push type=1 cl=601234568 cdn=Ann msg=Hi");
		// The SIP manager records that the push started the app.
		assertTrue(VippieApplication.getSipManager().isStartedFromPushNotification());
		// Closing that pop-up ends the app rather than leaving it on the dialer.
		assertTrue(mPhone.act("tap message_notification_close_btn").contains("(no activity: the app is closed)"));
		mPhone.act("wait 1.5");
		// the SIP service stopped itself, and the phone destroyed it
		assertNull(mPhone.service(SipService.class));
	}
}
