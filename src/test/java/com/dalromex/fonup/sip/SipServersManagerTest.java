/*
 * Checks how logins are matched to SIP servers by prefix. A login that belongs elsewhere moves the
 * registration to that server, and lookups follow the longest matching prefix. Lookups made while
 * the list is rebuilt from its cached file still see the full list. The list and the move both
 * arrive after start returns, so the tests wait on the stack's command log or on the lookup
 * itself.
 */
package com.dalromex.fonup.sip;

import com.dalromex.fonup.VippieApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SipServersManagerTest {

	/**
	 * Polls the received commands every 10 ms for up to 500 rounds, about 5 s, then runs pending
	 * work; it never fails by itself, so the caller asserts afterwards.
	 */
	private static void waitFor(String received) throws InterruptedException {
		for (int i = 0; i < 500 && !ShadowPJSIPWrapper.RECEIVED.contains(received); i++) {
			Thread.sleep(10);
		}
		RegisteredPhone.idle();
	}

	/** A login whose prefix belongs to another server (as the account pages issue to IDs) moves there and registers again. */
	@Test
	public void loginPrefixServerTakesOverTheRegistration() throws Exception {
		RegisteredPhone.start("521001");
		// The first registration goes to the default server; only after the list is loaded does
		// the login's prefix move it.
		assertTrue(ShadowPJSIPWrapper.RECEIVED.contains("register sip:sip.example;lr;transport=tls"));
		waitFor("register sip:eu.sip.example;lr;transport=tls");
		assertTrue(ShadowPJSIPWrapper.RECEIVED.contains("register sip:eu.sip.example;lr;transport=tls"));
		assertEquals("eu.sip.example", VippieApplication.getSettings().getSipServer());
		assertTrue(VippieApplication.getSipManager().isRegistered());
	}

	/** A lookup while the list is refilled from the cached file sees the whole list. */
	@Test
	public void lookupsWhileTheListIsRefilledSeeTheWholeList() throws Exception {
		RegisteredPhone.start("48601234567");
		// Waits until the list has loaded, taking a non-empty lookup for "1" as the sign.
		for (int i = 0; i < 500 && SipServersManager.getServerForLogin("1").isEmpty(); i++) {
			Thread.sleep(10);
		}
		Thread refill = new Thread() {
			@Override
			public void run() {
				// 2000 back-to-back rebuilds keep the list being refilled the whole time the main
				// thread checks.
				for (int i = 0; i < 2000; i++) {
					VippieApplication.getSipManager().getSipServersManager().init(true);
				}
			}
		};
		refill.start();
		while (refill.isAlive()) {
			// An empty or different answer here would mean a lookup saw the list half filled.
			assertEquals("us.sip.example", SipServersManager.getServerForLogin("15550100"));
		}
	}

	/** The longest matching prefix names the server; no match gives none. */
	@Test
	public void longestPrefixNamesTheServer() throws Exception {
		RegisteredPhone.start("48601234567");
		for (int i = 0; i < 500 && SipServersManager.getServerForLogin("1").isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("sip.example", SipServersManager.getServerForLogin("48601234567"));
		assertEquals("eu.sip.example", SipServersManager.getServerForLogin("4930123456"));
		assertEquals("us.sip.example", SipServersManager.getServerForLogin("15550100"));
		// A login that matches no prefix, and the empty login, both give an empty string rather
		// than null.
		assertEquals("", SipServersManager.getServerForLogin("fon601700004"));
		assertEquals("", SipServersManager.getServerForLogin(""));
	}
}
