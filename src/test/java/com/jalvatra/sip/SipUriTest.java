/*
 * Checks that SipUri reads the user, host, display name and parameters out of each written form of
 * a SIP address. It also checks that the written forms parse back to an equal object, and how
 * phone numbers, empty hosts and a null user come out.
 */
package com.jalvatra.sip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SipUriTest {

	/**
	 * Compares all four parts, so an absent display name must come back null while absent
	 * parameters come back as an empty string.
	 */
	private static void check(SipUri uri, String user, String host, String name, String params) {
		assertEquals(user, uri.getUser());
		assertEquals(host, uri.getHost());
		assertEquals(name, uri.getDisplayName());
		assertEquals(params, uri.getParams());
	}

	/** The forms the stack, the servers and the app itself write. */
	@Test
	public void parsesEveryFormTheAppMeets() {
		check(SipUri.parse("sip:4870@sip.example;transport=tls"), "4870", "sip.example", null, "transport=tls");
		check(SipUri.parse("<sip:4870@sip.example>"), "4870", "sip.example", null, "");
		check(SipUri.parse("\"Anna K\" <sip:4870@sip.example>"), "4870", "sip.example", "Anna K", "");
		// A quoted name written right against the scheme, with no angle brackets, still splits
		// into name and address.
		check(SipUri.parse("\"4870\"sip:4870@gsm.example"), "4870", "gsm.example", "4870", "");
		check(SipUri.parse("Anna <sip:4870@sip.example>"), "4870", "sip.example", "Anna", "");
		// A bare number with no scheme and no @ becomes the user, with an empty host.
		check(SipUri.parse("601234567"), "601234567", "", null, "");
		SipUri uri = SipUri.create("4870", "sip.example", "Anna", "");
		// Needs parse to give back an object equal to the created one from its fullest written
		// form.
		assertEquals(uri, SipUri.parse(uri.getUriStringWithSchemeWithDisplayname()));
	}

	/** The texts handed to the stack and shown. */
	@Test
	public void writesTheTextsTheStackAndScreensTake() {
		// The two-argument create keeps the user and display name of the given URI and sets the
		// new host, as the three strings below show.
		SipUri uri = SipUri.create(SipUri.create("fonup48601234567", "", "601 234 567", ""), "gsm.example");
		assertEquals("fonup48601234567@gsm.example", uri.getUriString());
		assertEquals("sip:fonup48601234567@gsm.example", uri.getUriStringWithScheme());
		assertEquals("\"601 234 567\" <sip:fonup48601234567@gsm.example>", uri.getUriStringWithSchemeWithDisplayname());
		assertTrue(uri.isPhoneNumber());
		assertFalse(SipUri.create("anna", "", null, "").isPhoneNumber());
		assertTrue(SipUri.create("anna", "", null, "").hasEmptyHost());
		// With an empty host the plain form has no @ at all.
		assertEquals("anna", SipUri.create("anna", "", null, "").getUriString());
		// A null user makes create give null rather than a URI.
		assertNull(SipUri.create(null, "sip.example", null, ""));
	}
}
