/*
 * Checks the ID, password and email rules, and that the plain checks in VippieUserUtil and
 * VippieIdValidator agree with the explaining one.
 */
package com.dalromex.fonup.util;

import com.dalromex.fonup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VippieUserUtilTest {

	@Test
	public void idsAreLettersAndDigitsOfSixOrMoreNotStartingWithADigit() {
		// The IDs and the expected message ids are paired by index; only the first ID is valid.
		String[] ids = { "janek2", "janek", "2janek", "jan_ek", "1a" };
		// "1a" is both too short and starts with a digit; the digit message is the one expected,
		// so that rule is reported first.
		int[] explained = { R.string.set_username_msg_username_correct, R.string.set_username_msg_username_is_to_short,
				R.string.set_username_msg_username_can_t_start_with_number, R.string.set_username_msg_only_letters_and_numbers,
				R.string.set_username_msg_username_can_t_start_with_number };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], explained[i], VippieUserUtil.isVippieIdValidWithExplain(ids[i]));
			// Each assert is given the ID as its failure text, so a failing case names the ID.
			assertEquals(ids[i], i == 0, VippieUserUtil.isVippieIdValid(ids[i]));
			assertEquals(ids[i], i == 0, VippieIdValidator.isVippieIdValid(ids[i]));
		}
	}

	@Test
	public void passwordsNeedSixCharactersAndEmailsTheirForm() {
		assertTrue(VippieUserUtil.isValidPassword("secret"));
		// Six characters pass and five fail.
		assertFalse(VippieUserUtil.isValidPassword("short"));
		assertTrue(EmailValidator.isValidEmail("jan.kowalski@mail.example"));
		assertFalse(EmailValidator.isValidEmail("jan@"));
		assertFalse(EmailValidator.isValidEmail(""));
		// Null and empty addresses are rejected rather than throwing.
		assertFalse(EmailValidator.isValidEmail(null));
	}
}
