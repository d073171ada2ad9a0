/*
 * Starts a registered phone and checks the SIP manager's side of it. Registration goes through
 * SipService running in the foreground, codec priorities taken from the settings reach the stack,
 * and closing releases the stack only after a deinit broadcast. The codec table and the stack
 * state are read from the stack shadow and PJSIPManager.
 */
package com.dalromex.fonup.sip;

import android.app.Notification;
import android.preference.PreferenceManager;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.service.SipService;
import com.dalromex.fonup.service.pjsip.PJSIPManager;
import com.jalvatra.sip.ISipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

	/** The registered start opens the SIP manager, starts SipService in the foreground and registers. */
	@Test
	public void registeredStartRegistersThroughTheService() {
		Phone phone = RegisteredPhone.start("48601234567");
		ISipManager sip = VippieApplication.getSipManager();
		assertTrue(sip.isRegistered());
		// The service's last foreground notification is non-null only if the service was put in
		// the foreground.
		Notification foreground = shadowOf(phone.service(SipService.class)).getLastForegroundNotification();
		assertNotNull(foreground);
		assertEquals("48601234567", sip.getSipProfile().userName);
	}

	/** The codecs reach the stack with their priorities once the service is ready. */
	@Test
	public void codecPrioritiesReachTheStack() {
		RegisteredPhone.start("48601234567");
		// The shadow records each codec name with the priority it was given; 0 means a codec that
		// is off, and the whole table holds 18 codecs.
		assertEquals(Integer.valueOf(8), ShadowPJSIPWrapper.CODECS.get("opus/48000"));
		assertEquals(Integer.valueOf(1), ShadowPJSIPWrapper.CODECS.get("PCMA/8000"));
		assertEquals(Integer.valueOf(0), ShadowPJSIPWrapper.CODECS.get("G722/16000"));
		assertEquals(Integer.valueOf(32), ShadowPJSIPWrapper.CODECS.get("VP8/121"));
		assertEquals(18, ShadowPJSIPWrapper.CODECS.size());
	}

	/** A codec switched off in the settings is disabled (priority 0) in the stack. */
	@Test
	public void codecsSwitchedOffInTheSettingsAreDisabled() {
		// Each key holds the codec name with the slash turned into an underscore, and the value is
		// the string "false", not a boolean.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_key_opus_48000", "false")
				.putString("settings_key_VP8_121", "false").commit();
		RegisteredPhone.start("48601234567");
		assertEquals(Integer.valueOf(0), ShadowPJSIPWrapper.CODECS.get("opus/48000"));
		assertEquals(Integer.valueOf(0), ShadowPJSIPWrapper.CODECS.get("VP8/121"));
		// A codec not switched off keeps its priority, here 2 for AMR.
		assertEquals(Integer.valueOf(2), ShadowPJSIPWrapper.CODECS.get("AMR/8000/1"));
	}

	/** Closing reports "unregistered" at once; the deinit broadcast releases the stack and stops the service. */
	@Test
	public void closeReleasesTheStackAndStopsTheService() {
		Phone phone = RegisteredPhone.start("48601234567");
		SipService service = (SipService) phone.service(SipService.class);
		VippieApplication.getSipManager().close();
		// close() drops the registered state at once, but the stack stays initialised until the
		// deinit broadcast has run within the 1.5 s wait.
		assertFalse(VippieApplication.getSipManager().isRegistered());
		assertTrue(PJSIPManager.isInited());
		phone.waitFor(1500);
		assertFalse(PJSIPManager.isInited());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
