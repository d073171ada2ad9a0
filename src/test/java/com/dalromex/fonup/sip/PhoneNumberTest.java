/*
 * Checks number normalisation with the own country code 48 stored in the default preferences, and
 * checks the centrex code test.
 */
package com.dalromex.fonup.sip;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {

	/** A dialled number becomes international digits; the own country code is the default prefix. */
	@Test
	public void dialledNumbersBecomeInternational() {
		// The country code is written before any prepareNumber call, since the default prefix 48
		// is expected in the results.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_key_country_code", "48").commit();
		assertEquals("48601234567", SipContactsSynchronizationManager.prepareNumber("601 234 567"));
		assertEquals("48601234567", SipContactsSynchronizationManager.prepareNumber("+48 (601) 234-567"));
		// A 00 prefix keeps the country it names. A single leading 0 is dropped before 48 is put
		// in front.
		assertEquals("4930123456", SipContactsSynchronizationManager.prepareNumber("0049 30 123456"));
		assertEquals("48601234567", SipContactsSynchronizationManager.prepareNumber("0601234567"));
		// Codes with * and # stay as they are, while a trailing star on a plain number is
		// stripped. A plus is added only to a plain number, null stays null, and a lone space
		// comes back unchanged.
		assertEquals("*100#", PhoneNumber.normalize("*100#"));
		assertEquals("48601234567", PhoneNumber.normalize("601234567*"));
		assertEquals("+48601234567", PhoneNumber.normalizeAndAddPlus("601234567"));
		assertEquals("*100", PhoneNumber.normalizeAndAddPlus("*100"));
		assertNull(PhoneNumber.normalizeAndAddPlus(null));
		assertEquals(" ", PhoneNumber.normalize(" "));
	}

	/** A centrex code is a star and two characters. */
	@Test
	public void centrexCodesAreAStarAndTwoCharacters() {
		assertTrue(PhoneNumberCentrex.isCentrexCode("*12"));
		assertFalse(PhoneNumberCentrex.isCentrexCode("*123"));
		assertFalse(PhoneNumberCentrex.isCentrexCode("123"));
	}
}
