/*
 * Drives the in-call screens of a registered phone end to end. Calls are placed by tapping dialpad
 * keys or started by the phone's ring commands, and each step's screen dump is checked for the
 * views, texts and drawables it should show. The SIP layer is the shadow PJSIP wrapper; its
 * RECEIVED record is read back to confirm that tones, transfers and rejections reached it.
 * activeCall() asks a new state holder for the call the screens act on. The last two tests run
 * VideoView alone on a plain activity, feed it frames through the JNI callback, and watch its
 * listener, canvas and sensor registrations.
 */
package com.dalromex.fonup.dialer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.dalromex.fonup.contacts.RegisteredPhone;
import com.dalromex.fonup.dialer.widget.VideoView;
import com.dalromex.fonup.dialer.widget.buttons.CallingMenuItem;
import com.dalromex.fonup.messages.MessagesActivityCalling;
import com.dalromex.fonup.sip.SipCallsManagerStateHolder;
import com.dalromex.fonup.util.camera.VippieCamera;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.webrtc.VideoEngineWrapperJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import phone.Phone;
import phone.ShadowPJSIPWrapper;
import phone.ShadowVideoEngineWrapperJNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentViewActiveCallTest {

	/** The active call as the call screens see it. */
	public static ISipCall activeCall() {
		// A new holder is built on each call. refresh() loads the current state, and its checked
		// exception is rethrown unchecked so tests can use this inside plain assertions.
		SipCallsManagerStateHolder holder = new SipCallsManagerStateHolder();
		try {
			holder.refresh();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Runs pending main-thread work so anything that refresh() posted is done before the
		// active call is read.
		ShadowLooper.idleMainLooper();
		return holder.getActiveCall();
	}

	/**
	 * Dials by tapping one key per character, so the number may only hold characters that have a
	 * dialpad_key_ view. For example, "60" taps dialpad_key_6, then dialpad_key_0, then the call
	 * button.
	 */
	private static Phone call(String number) {
		Phone phone = RegisteredPhone.start();
		for (char c : number.toCharArray()) {
			phone.act("tap dialpad_key_" + c);
		}
		phone.act("tap dialpad_btn_dialer_call");
		return phone;
	}

	/**
	 * Everything the shadow wrapper has recorded so far, as one string, used both for contains()
	 * checks and as the failure message.
	 */
	private static String received() {
		return ShadowPJSIPWrapper.RECEIVED.toString();
	}

	@Test
	public void aTypedCallRingsConnectsAndCountsItsTime() {
		ShadowPJSIPWrapper.answers(0);
		Phone phone = call("60");
		String screen = phone.screen();
		// Right after dialing, the call screen is on top and shows the dialed number as the call's
		// URI.
		assertTrue(screen, phone.top() instanceof BaseCallingActivity && screen.contains("active_call_uri TextView \"60\""));
		// ringing: no time yet, nothing to do but end it
		assertFalse(screen, screen.contains("active_call_time") || screen.contains("active_call_more") || screen.contains("active_call_chat"));
		// After the answer, three seconds of waiting make the chronometer read 00:03, and the more
		// and chat buttons appear.
		phone.act("answer");
		phone.waitFor(3000);
		screen = phone.screen();
		assertTrue(screen, screen.contains("active_call_time Chronometer \"00:03\"") && screen.contains("active_call_more")
				&& screen.contains("active_call_chat"));
		// a call to a phone number has no video
		assertTrue(screen, screen.contains("active_call_enable_video ImageButton (disabled)"));
		// left with Back, the call's screen comes back from the app's notification
		phone.act("back");
		// Back leaves the call running. The dialer is on top until the app's notification brings
		// the call screen back.
		assertTrue(phone.top() instanceof DialerActivity);
		phone.act("notification FONup");
		phone.act("tap active_call_end");
		// Ending the call from the reopened screen returns to the dialer.
		assertTrue(phone.top() instanceof DialerActivity);
	}

	/** An in-call menu item equals only an item of the same id, and hashes alike. */
	@Test
	public void menuItemsAreEqualByTheirIdOnly() {
		// Two separate items are given the same id. The set lookup passes only if equals and
		// hashCode both agree on that id.
		CallingMenuItem hold = new CallingMenuItem(RuntimeEnvironment.getApplication());
		CallingMenuItem other = new CallingMenuItem(RuntimeEnvironment.getApplication());
		hold.setButtonId(CallingMenuItem.Id.ID_HOLD_UNHOLD);
		other.setButtonId(CallingMenuItem.Id.ID_HOLD_UNHOLD);
		assertTrue(new HashSet<Object>(Arrays.asList(hold)).contains(other));
		// equals must also return false, not throw, for null and for an object of another type.
		assertFalse(hold.equals(null) || hold.equals("hold"));
	}

	@Test
	public void muteSpeakerAndHoldToggle() {
		Phone phone = call("60");
		// Each tap toggles the button, and the drawable name in brackets shows the new state: the
		// first mic tap shows the plain icon and the second the off icon, while speaker and hold
		// go the other way.
		assertTrue(phone.act("tap active_call_toggle_mic").contains("active_call_toggle_mic ImageButton [button_calling_toggle_mic]"));
		assertTrue(phone.act("tap active_call_toggle_mic").contains("active_call_toggle_mic ImageButton [button_calling_toggle_mic_off]"));
		assertTrue(phone.act("tap active_call_toggle_speaker").contains("active_call_toggle_speaker ImageButton [button_calling_toggle_speaker_off]"));
		assertTrue(phone.act("tap active_call_toggle_speaker").contains("active_call_toggle_speaker ImageButton [button_calling_toggle_speaker]"));
		assertTrue(phone.act("tap active_call_toggle_hold").contains("active_call_toggle_hold ImageButton [button_calling_toggle_hold_off]"));
		// Hold is checked on the call object as well, not just on its icon.
		assertTrue(activeCall().isLocalHeld());
		assertTrue(phone.act("tap active_call_toggle_hold").contains("active_call_toggle_hold ImageButton [button_calling_toggle_hold]"));
		assertFalse(activeCall().isLocalHeld());
		// the volume keys set the call volume
		assertTrue(phone.act("volume up").contains("(call volume: 5)"));
		assertTrue(phone.act("volume down").contains("(call volume: 4)"));
	}

	@Test
	public void theKeypadSendsTonesAndRecordingIsNotThereYet() {
		Phone phone = call("60");
		// The id is read before the keypad opens, because each tone is recorded as "dtmf <id>
		// <key>" in the order sent.
		int id = activeCall().getId();
		phone.act("tap active_call_more");
		assertTrue(phone.act("tap active_call_dialpad").contains("dialpad_btn_hide"));
		phone.act("tap dialpad_key_5");
		phone.act("tap dialpad_key_pound");
		// Key 5 and then the pound key send the tones 5 and #, in that order.
		assertTrue(received(), received().contains("dtmf " + id + " 5, dtmf " + id + " #"));
		// Hiding the keypad removes the calling_dialpad view from the screen.
		assertFalse(phone.act("tap dialpad_btn_hide").contains("calling_dialpad"));
		phone.act("tap active_call_more");
		assertTrue(phone.act("tap active_call_record").contains("toast: Not yet implemented"));
	}

	@Test
	public void chatAndFilesGoToTheOtherParty() {
		Phone phone = call("60");
		// The number 60 is not a FONup contact, so the attachment button only shows a toast.
		assertTrue(phone.act("tap active_call_attachment").contains("toast: This contact does not use FONup"));
		phone.act("tap active_call_chat");
		// Chat during a call opens the calling variant of the messages screen.
		assertTrue(phone.top() instanceof MessagesActivityCalling);
	}

	@Test
	public void videoGoesOnAndOffAndItsControlsHide() throws Exception {
		Phone phone = RegisteredPhone.start();
		// The ring command starts an incoming call, and sliding the lock to the audio answer
		// accepts it without video.
		phone.act("ring alice");
		phone.act("slide lock call_operation_answer_audio");
		// Turning video on shows the camera preview and hides the call controls, including the end
		// button.
		String screen = phone.act("tap active_call_enable_video");
		assertTrue(screen, screen.contains("calling_camera_view CameraPreview"));
		assertFalse(screen, screen.contains("active_call_end"));
		// the phone's own camera shows on its surface and feeds the engine
		VippieCamera camera = ReflectionHelpers.getField(phone.find("active_call_video_content"), "mVippieCamera");
		for (int i = 0; i < 1000 && !camera.isRecording(); i++) {
			Thread.sleep(20);
		}
		assertTrue(camera.isRecording());
		// the far end's picture takes the place of "Waiting for video"
		for (int i = 0; i < 100 && phone.act("wait 0.1").contains("Waiting for video"); i++) {
		}
		assertFalse(phone.screen().contains("Waiting for video"));
		// sFrames counts the frames the shadow engine delivered, so at least one reached the view.
		assertTrue(ShadowVideoEngineWrapperJNI.sFrames > 0);

		// A tap on the video brings back the hidden controls.
		assertTrue(phone.act("tap calling_video_touch_interceptor").contains("active_call_end"));
		assertTrue(phone.act("tap active_call_more").contains("active_call_switch_camera ImageButton [button_calling_switch_camera]"));
		// The front camera is the starting one. The switch is done once the camera is no longer
		// the front one and is recording again, polled the same way as above.
		assertTrue(camera.isFrontCamera());
		phone.act("tap active_call_switch_camera");
		for (int i = 0; i < 1000 && (camera.isFrontCamera() || !camera.isRecording()); i++) {
			Thread.sleep(20);
		}
		assertFalse(camera.isFrontCamera());
		// After 3.5 s without a touch the controls hide again.
		screen = phone.act("wait 3.5");
		assertFalse(screen, screen.contains("active_call_end"));
		// One tap shows the controls, and a second tap on the video button turns video off.
		// Afterwards both the preview and the call's video flag must be gone.
		phone.act("tap calling_video_touch_interceptor");
		screen = phone.act("tap active_call_enable_video");
		assertFalse(screen, screen.contains("calling_camera_view"));
		assertFalse(activeCall().isVideoActive());
	}

	@Test
	public void aSecondCallIsSwitchedToMergedAndSplit() {
		Phone phone = call("60");
		phone.act("tap active_call_more");
		// Adding a call shows the dialpad button. The 0.3 s wait lets the dialpad open before its
		// keys are tapped.
		assertTrue(phone.act("tap active_call_add_call").contains("dialpad_btn"));
		phone.act("tap dialpad_btn");
		phone.act("wait 0.3");
		phone.act("tap dialpad_key_7");
		String screen = phone.act("tap dialpad_btn_dialer_call");
		// With two calls, the first call (60) moves into the row list and the new call (7) becomes
		// the active one.
		assertTrue(screen, screen.contains("calling_calls_row_name TextView \"60\"") && screen.contains("active_call_uri TextView \"7\""));
		// Picking row 0 of the list makes 60 the active call again.
		assertTrue(phone.act("item top_calls_list 0").contains("active_call_uri TextView \"60\""));
		phone.act("tap active_call_more");
		// The conference item merges both calls into one named Conference. Tapping it again splits
		// them back into two rows.
		screen = phone.act("tap active_call_conference");
		assertTrue(screen, screen.contains("active_call_uri TextView \"Conference\""));
		// a conference has no chat and no transfer
		assertFalse(screen, screen.contains("active_call_chat"));
		assertTrue(phone.act("tap active_call_more").contains("active_call_transfer_call ImageButton (disabled)"));
		screen = phone.act("tap active_call_conference");
		assertTrue(screen, screen.contains("calling_calls_row_name TextView \"60\"") && screen.contains("calling_calls_row_name TextView \"7\""));
		// calls without a photo show the default picture again
		assertFalse(screen, screen.contains("calling_conference_image"));
	}

	@Test
	public void aCallIsTransferredToATypedNumber() {
		Phone phone = call("60");
		// The id is taken before the transfer, because the record names the transferred call by
		// it.
		int id = activeCall().getId();
		phone.act("tap active_call_more");
		phone.act("tap active_call_transfer_call");
		phone.act("tap dialpad_btn");
		phone.act("wait 0.3");
		phone.act("tap dialpad_key_7");
		phone.act("tap dialpad_key_8");
		phone.act("tap dialpad_btn_dialer_call");
		// The target is built from the typed 78: the expected URI user is fonup, then the country
		// code 48 that RegisteredPhone.start() stored, then 78.
		assertTrue(received(), received().contains("transfer " + id + " sip:fonup4878@"));
		// After the transfer the call screen closes back to the dialer.
		assertTrue(phone.top() instanceof DialerActivity);
	}

	@Test
	public void anIncomingCallIsRejectedOrAnsweredWithVideoWithTheSlide() {
		Phone phone = RegisteredPhone.start();
		String screen = phone.act("ring bob");
		// An incoming audio call offers reject and an audio answer, but no video answer and no end
		// button.
		assertTrue(screen, screen.contains("active_call_uri TextView \"bob\"") && screen.contains("call_operation_reject"));
		assertFalse(screen, screen.contains("call_operation_answer_video") || screen.contains("active_call_end"));
		int id = activeCall().getId();
		phone.act("slide lock call_operation_reject");
		// Rejecting answers the call with SIP status 486 and returns to the dialer.
		assertTrue(received(), received().contains("answer " + id + " 486"));
		assertTrue(phone.top() instanceof DialerActivity);

		// A call rung with video offers the video answer. Answering with it shows the video view
		// and sets the call's video flag.
		assertTrue(phone.act("ring alice video").contains("call_operation_answer_video"));
		screen = phone.act("slide lock call_operation_answer_video");
		assertTrue(screen, screen.contains("calling_video_view VideoView"));
		assertTrue(activeCall().isVideoActive());
		// Back during the video call: the screen's surfaces go before its camera does
		phone.act("back");
		assertTrue(phone.top() instanceof DialerActivity);
		// Back left the call running in the background, so it is hung up here.
		phone.act("hangup");
	}

	/** The greeting, called from the voice mail screen, shows its number. */
	@Test
	public void greetingAndVoicemailCallsShowNoExtraButtons() {
		Phone phone = RegisteredPhone.start();
		// The voicemail screen is opened directly by class name, and its greeting item places the
		// call.
		phone.act("open com.dalromex.fonup.features.voicemail.MainVoicemailActivity");
		String screen = phone.act("tap voicemail_greeting");
		assertTrue(screen, screen.contains("active_call_uri TextView \"300401\"") && screen.contains("active_call_end"));
		// Such calls show only the number and the end button: no more menu, no chat and no video
		// button.
		assertFalse(screen, screen.contains("active_call_more") || screen.contains("active_call_chat") || screen.contains("active_call_enable_video"));
	}

	/** The video view of a call screen, on a screen of its own, as the call screen shows it. */
	private static VideoView videoView(Activity activity) {
		// Built with a null attribute set, made the content view, then started, in the same order
		// a call screen uses.
		VideoView view = new VideoView(activity, null);
		activity.setContentView(view);
		view.start();
		return view;
	}

	private static void farEndFrame() {
		// A blank far-end frame of 320 × 240 at 2 bytes per pixel, so the buffer holds 153600
		// bytes.
		VideoEngineWrapperJNI.renderVideoFrameCallback(VideoEngineWrapperJNI.allocateByteBuffer(320 * 240 * 2), 320, 240);
	}

	@Test
	public void aStalledPictureIsReportedAndAFrameDrawnAtTheStopIsPosted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VideoView view = videoView(activity);
		final List<String> events = new ArrayList<String>();
		view.setListener(new VideoView.IVideoViewListener() {
			public void onIncomingVideoReceived() {
				events.add("received");
			}

			public void onIncomingVideoInterrupted() {
				events.add("interrupted");
			}
		});
		final AtomicInteger locked = new AtomicInteger();
		final AtomicInteger posted = new AtomicInteger();
		// The counts of locked and posted canvases let the test check that every locked canvas is
		// posted back.
		view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				locked.incrementAndGet();
				return new Canvas();
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				posted.incrementAndGet();
			}
		});
		// Two frames from the engine make "received" the last event the listener got.
		farEndFrame();
		farEndFrame();
		assertEquals("received", events.get(events.size() - 1));
		// the far end's picture stalls: "Waiting for video" comes back before any frame does
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals("interrupted", events.get(events.size() - 1));

		// the call screen stops the video while the engine draws a frame
		Thread engine = new Thread() {
			@Override
			public void run() {
				farEndFrame();
			}
		};
		// Holds the view's mMonitor while the engine thread draws. The test waits, up to 1000 × 10
		// ms, until a canvas is locked but not yet posted, then stops the view in that gap. Once
		// the thread ends, every locked canvas must have been posted.
		synchronized (ReflectionHelpers.getField(view, "mMonitor")) {
			engine.start();
			for (int i = 0; i < 1000 && locked.get() == posted.get(); i++) {
				Thread.sleep(10);
			}
			view.stop();
		}
		engine.join();
		assertEquals(locked.get(), posted.get());
	}

	@Test
	public void theVideoFollowsThePhonesTurnsOnlyWhileItShows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer so the view has a sensor to register a listener on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		VideoView view = videoView(activity);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		// the call screen hides the video and shows it again
		view.stop();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// A new surface registers the listener again.
		view.surfaceCreated(view.getHolder());
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		// the call screen closes
		activity.setContentView(new View(activity));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
