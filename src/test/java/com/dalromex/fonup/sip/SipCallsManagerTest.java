/*
 * Drives the calls manager of a registered phone through a scripted stack. Helpers dial or fake an
 * incoming ring, then run the pending work with idle(), after which the state holder reports the
 * calls and the active one. Each test checks three things: what the manager hands to the stack,
 * the states the call objects take as the stack answers, and the side effects the manager owns.
 * Those side effects are the tone player, the ringing and knocking threads, the audio mode and the
 * Wi-Fi lock.
 */
package com.dalromex.fonup.sip;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.push.PushNotificationActivity;
import com.dalromex.fonup.util.WifiLockHelper;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import phone.ShadowPJSIPWrapper;

import static com.dalromex.fonup.sip.RegisteredPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SipCallsManagerTest {

	/**
	 * The far end's number; dial and ring both use it.
	 */
	private static final String PEER = "48700100200";

	private Application mApp;
	private ISipCallsManager mCalls;
	private SipAudioManager mAudio;
	/**
	 * Holder fed by the calls manager; the tests read the active call and the call list from it
	 * rather than from the manager.
	 */
	private SipCallsManagerStateHolder mScreen;

	@Before
	public void registeredPhone() {
		RegisteredPhone.start("48601234567");
		mApp = RuntimeEnvironment.getApplication();
		mCalls = VippieApplication.getSipManager().getCallManager();
		mAudio = (SipAudioManager) VippieApplication.getSipManager().getAudioManager();
		mScreen = RegisteredPhone.calls();
	}

	private ISipCall dial(String number) {
		VippieApplication.makeCall(mApp, SipUri.create(number, "", number, ""), 1);
		// The call is set up through posted work, so the active call only shows after the looper
		// has run.
		idle();
		return mScreen.getActiveCall();
	}

	private ISipCall ring() {
		// The second argument asks for video; the answer test expects the ringing call to report a
		// video request.
		ShadowPJSIPWrapper.ring(PEER, true);
		idle();
		return mScreen.getActiveCall();
	}

	private int audioMode() {
		return ((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getMode();
	}

	/** The call screen opens, the far end rings to the dialing tone, then answers. */
	@Test
	public void outgoingCallRingsThenConnects() {
		// The test needs the call left unanswered: after dial it is EARLY, and only answer(200)
		// below confirms it; the payment test passes 402 here the same way.
		ShadowPJSIPWrapper.answers(0);
		ISipCall call = dial(PEER);
		Intent screen = RegisteredPhone.started(SipCallsManager.ACTION_SIP_OUTGOING_CALL);
		assertEquals(call.getId(), screen.getIntExtra("EXTRA_CALL_ID", -1));
		assertEquals("sip:48700100200@sip.example", call.getUri().getUriStringWithScheme());
		// While EARLY, the dialing tone plays and the audio mode is already set for communication.
		assertEquals("EARLY", SipCall.getPjsipStateDescription(((SipCall) call).getState()));
		assertNotNull(mAudio.mMediaPlayer);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode());
		ShadowPJSIPWrapper.answer(200);
		idle();
		assertTrue(call.isConfirmed());
		assertTrue(call.getConfirmTime() > 0);
		// Confirming the call stops the tone and drops the player.
		assertNull(mAudio.mMediaPlayer);
	}

	/** A dialing tone or hold music that cannot be read is not started; the call goes on. */
	@Test
	public void unreadableTonesAreNotStarted() throws Exception {
		for (String tone : new String[] { "dialing", "onhold" }) {
			int id = mApp.getResources().getIdentifier(tone, "raw", mApp.getPackageName());
			// The media player shadow throws the given IOException when a player is pointed at
			// this resource URI, so both tones fail to load.
			ShadowMediaPlayer.addException(DataSource.toDataSource(mApp, Uri.parse("android.resource://" + mApp.getPackageName() + "/" + id)), new IOException());
		}
		// a player started unprepared fails as on a device
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
		try {
			ISipCall call = dial(PEER);
			// Neither the dialing tone nor, after the far end holds, the hold music leaves a
			// player behind, and the call still confirms.
			assertNull(mAudio.mMediaPlayer);
			ShadowPJSIPWrapper.holds(true);
			idle();
			assertNull(mAudio.mMediaPlayer);
			assertTrue(call.isConfirmed());
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}

	/** Hold and video follow the media state the stack reports. */
	@Test
	public void callControlsFollowTheStack() throws Exception {
		ISipCall call = dial(PEER);
		mCalls.setCallHold(call, true);
		// Hold is not set when asked: the call shows as held only after idle(), once the stack has
		// reported the new media state.
		assertFalse(call.isLocalHeld());
		idle();
		assertTrue(call.isLocalHeld());
		mCalls.setCallHold(call, false);
		idle();
		assertFalse(call.isLocalHeld());
		mCalls.toggleVideoStream(call);
		idle();
		assertTrue(call.isVideoActive());
		mCalls.toggleVideoStream(call);
		idle();
		assertFalse(call.isVideoActive());
		// Once video is switched off, wasVideoActive still records that it ran.
		assertTrue(call.wasVideoActive());
		// hold music plays while the far end holds the call
		ShadowPJSIPWrapper.holds(true);
		idle();
		assertTrue(mAudio.mMediaPlayer.isPlaying());
		ShadowPJSIPWrapper.holds(false);
		idle();
		assertNull(mAudio.mMediaPlayer);
	}

	/** A hang-up here or at the far end ends the call and, after the last call, gives the audio and the Wi-Fi lock back. */
	@Test
	public void hangUpsEndTheCall() throws Exception {
		ISipCall call = dial(PEER);
		mCalls.endCall(call);
		idle();
		assertTrue(call.isEnded());
		assertNull(mScreen.getActiveCall());
		// Two calls are set up here; call keeps the first of them.
		call = dial(PEER);
		dial(PEER);
		ShadowPJSIPWrapper.hangup();
		idle();
		// With one call left, the audio mode and the Wi-Fi lock are still kept.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode());
		assertTrue(((WifiManager.WifiLock) ReflectionHelpers.getStaticField(WifiLockHelper.class, "sWifiLock")).isHeld());
		ShadowPJSIPWrapper.hangup();
		idle();
		assertTrue(call.isEnded());
		assertEquals(0, mScreen.getCalls().length);
		assertEquals(AudioManager.MODE_NORMAL, audioMode());
		// After the last call the lock field is cleared to null, not just released.
		assertNull(ReflectionHelpers.getStaticField(WifiLockHelper.class, "sWifiLock"));
	}

	/** An incoming call opens the incoming call screen and rings until it is answered. */
	@Test
	public void incomingCallRingsAndIsAnswered() throws Exception {
		ISipCall call = ring();
		Intent screen = RegisteredPhone.started(SipCallsManager.ACTION_SIP_INCOMING_CALL);
		assertEquals(call.getId(), screen.getIntExtra("EXTRA_CALL_ID", -1));
		assertTrue(call.isIncomingCall());
		assertTrue(call.isVideoRequested());
		assertEquals(PEER, call.getUri().getDisplayName());
		// The ringing thread runs until the call is accepted; accepting with true also turns video
		// on.
		assertNotNull(mAudio.mRingingThread);
		mCalls.acceptCall(call, true);
		idle();
		assertTrue(call.isConfirmed());
		assertTrue(call.isVideoActive());
		assertNull(mAudio.mRingingThread);
	}

	/** Ending an unanswered incoming call rejects it (486) and logs it as rejected (type 2); it stands in for no other number's missed call. */
	@Test
	public void rejectingAnUnansweredCallLogsIt() throws Exception {
		// A call from another number rings first and is still unanswered when the PEER call is
		// rejected; the far end hangs it up later.
		ShadowPJSIPWrapper.ring("dave", false);
		ISipCall call = ring();
		mCalls.endCall(call);
		idle();
		// The rejection reaches the stack as an answer with code 486 for this call's id.
		assertTrue(ShadowPJSIPWrapper.RECEIVED.contains("answer " + call.getId() + " 486"));
		assertTrue(call.isEnded());
		CallsLogEntry[] rejected = VippieApplication.getCallLog().fetch(2);
		assertEquals(1, rejected.length);
		assertEquals(PEER, rejected[0].getNumber());
		ShadowPJSIPWrapper.hangup();
		idle();
		// The other caller's unanswered call, ended by the far end, is logged as its own second
		// type-2 entry, so the rejected PEER call does not take its place.
		assertEquals("dave", VippieApplication.getCallLog().fetch(2)[1].getNumber());
	}

	/** 402 Payment Required from the far end opens the payment pop-up. */
	@Test
	public void paymentRequiredOpensThePaymentPopUp() {
		ShadowPJSIPWrapper.answers(402);
		dial(PEER);
		Intent popUp = RegisteredPhone.started("ACTION_PUSH_NOTIFICATION_INTENT");
		assertEquals(PushNotificationActivity.class.getName(), popUp.getComponent().getClassName());
		// The pop-up's type extra is expected to be 4, and the failed call leaves no call behind.
		assertEquals(4, popUp.getIntExtra("push_notification_type", -1));
		assertEquals(0, mScreen.getCalls().length);
	}

	/** A GSM call taken off-hook holds the talking SIP call. */
	@Test
	public void gsmCallHoldsTheSipCall() {
		ISipCall call = dial(PEER);
		// The telephony shadow reports off-hook, and the broadcast then announces the state
		// change.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		assertTrue(call.isLocalHeld());
	}

	/** A call coming in while talking knocks; answering holds the first; both join a conference and split again. */
	@Test
	public void callsJoinAConferenceAndSplit() throws Exception {
		ISipCall first = dial(PEER);
		ISipCall second = ring();
		// A second call arriving during a call knocks instead of ringing, so the knocking thread
		// runs.
		assertNotNull(mAudio.mKnockingThread);
		mCalls.acceptCall(second, false);
		idle();
		assertTrue(first.isLocalHeld());
		mCalls.makeConference();
		idle();
		// The conference replaces both calls in the list and becomes the active call, and joining
		// takes the first call off hold.
		ConferenceCall conference = (ConferenceCall) mScreen.getActiveCall();
		assertEquals(1, mScreen.getCalls().length);
		assertFalse(first.isLocalHeld());
		mCalls.endConference(conference);
		idle();
		// Splitting brings back both calls, with the second active and the first held again.
		assertEquals(2, mScreen.getCalls().length);
		assertSame(second, mScreen.getActiveCall());
		assertTrue(first.isLocalHeld());
	}

	/** An attended transfer hands the call to the other call's party. */
	@Test
	public void aCallIsTransferredToAnotherCall() throws Exception {
		ISipCall first = dial(PEER);
		ISipCall second = dial("48700100300");
		((SipCallsManager) mCalls).onTransferCall(first, second);
		// The transfer is sent for the first call's id, with the second call's full URI as target,
		// including its lr and transport parameters.
		assertTrue(ShadowPJSIPWrapper.RECEIVED.contains("transfer " + first.getId() + " sip:48700100300@sip.example;lr;transport=tls"));
	}

	/** Four calls at most. */
	@Test
	public void aFifthCallIsRefused() {
		for (int i = 0; i < 4; i++) {
			dial(PEER);
		}
		try {
			// The fifth call throws SipCallsManagerException, and the four calls stay.
			mCalls.makeCall(SipUri.create(PEER, "sip.example", null, ""), false);
			fail();
		} catch (ISipCallsManager.SipCallsManagerException e) {
			assertEquals(4, mScreen.getCalls().length);
		}
	}

	/** Bluetooth takes the call audio. */
	@Test
	public void bluetoothTakesTheCallAudio() {
		AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		// The audio manager's SCO state follows the switch both ways.
		mAudio.setBluetoothEnable(true);
		assertTrue(audio.isBluetoothScoOn());
		mAudio.setBluetoothEnable(false);
		assertFalse(audio.isBluetoothScoOn());
	}

	/** A pushed call's parked call not answered within 30 s ends. */
	@Test
	public void unansweredParkedCallEndsAfter30Seconds() throws Exception {
		VippieApplication.makeCallToParking(mApp, SipUri.create(PEER, "sip.example", "Anna", ""), "abc");
		idle();
		ISipCall parked = mScreen.getActiveCall();
		// The waits are on the wall clock: 29 s is still before the 30 s limit and 30.5 s is after
		// it, so the test takes over half a minute.
		Thread.sleep(29000);
		idle();
		assertFalse(parked.isEnded());
		Thread.sleep(1500);
		idle();
		assertTrue(parked.isEnded());
		assertEquals(0, mScreen.getCalls().length);
	}
}
