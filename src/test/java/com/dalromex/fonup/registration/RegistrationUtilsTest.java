/*
 * Checks two registration helpers: the four-character code check, and finding a country from the
 * prefix of a typed phone number.
 */
package com.dalromex.fonup.registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationUtilsTest {

	@Test
	public void codesAreFourDigits() {
		assertTrue(RegistrationUtils.isCodeValid("0123"));
		// A short code and a code with a letter both fail, so the code must be four characters and
		// all digits. Null is refused without an exception.
		assertFalse(RegistrationUtils.isCodeValid("123"));
		assertFalse(RegistrationUtils.isCodeValid("12a4"));
		assertFalse(RegistrationUtils.isCodeValid(null));
	}

	@Test
	public void theCountryComesFromTheInternationalPrefix() {
		PhoneNumberUtil util = new PhoneNumberUtil(RuntimeEnvironment.getApplication());
		// A plus, a 00 prefix and a 011 prefix all lead to Poland. A number with none of them
		// gives null when no default country is passed.
		assertEquals("PL", util.getCountryForNumberWithDefault("+48 601 234 567", null).getIso());
		assertEquals(48, util.getCountryForNumberWithDefault("0048601234567", null).getCountryCode());
		assertEquals("PL", util.getCountryForNumberWithDefault("01148601234567", null).getIso());
		assertNull(util.getCountryForNumberWithDefault("601234567", null));
		// a shared calling code keeps the selected country
		assertEquals("CA", util.getCountryForNumberWithDefault("+1 416 555 0100", "Canada (+1) [CA]").getIso());
	}
}
