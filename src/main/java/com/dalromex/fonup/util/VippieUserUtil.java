package com.dalromex.fonup.util;

import com.dalromex.fonup.R;
import com.dalromex.fonup.registration.RegistrationUtils;

/**
 * Utility class dedicated to provide method for username and password
 * validation.
 * 
 */
public class VippieUserUtil {
	// those constants define minimum user name and password lengths
	public static final int MIN_USERNAME_LENGTH = 6;
	/**
	 * Both minimums count chars as returned by String.length(), so six characters is the shortest
	 * name or password accepted.
	 */
	public static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * These are string resource ids returned by isVippieIdValidWithExplain, so callers can show
	 * the matching message directly.
	 */
	public static final int USERNAME_TO_SHORT = R.string.set_username_msg_username_is_to_short;
	public static final int USERNAME_STARTS_WITH_NUMBERS = R.string.set_username_msg_username_can_t_start_with_number;
	public static final int USERNAME_CONTAINS_FORBIDDEN_CHARS = R.string.set_username_msg_only_letters_and_numbers;
	public static final int USERNAME_OK = R.string.set_username_msg_username_correct;

	/**
	 * Checks if provided username is valid. Valid names must have at least
	 * MIN_USERNAME_LENGTH characters, must contain only letters and numbers
	 * and must not start with a number.
	 * 
	 * @param userName
	 *            name to check
	 * @return <code>true</code> if provided user name is valid,
	 *         <code>false</code> otherwise
	 */
	public static boolean isVippieIdValid(String userName) {
		// Needs a non-null name: the length check runs first and calls length(), which throws
		// NullPointerException on null.
		return isUsernameLongEnough(userName)
				&& RegistrationUtils.containsOnlyLetersAndNumbers(userName)
				&& !RegistrationUtils.startsWithNumber(userName);
	}

	/**
	 * Validates provided username and explains the result.
	 * 
	 * @param userName
	 *            name to check
	 * @return string resource id describing the validation result
	 */
	public static int isVippieIdValidWithExplain(String userName) {
		// first check if username starts with number
		if (RegistrationUtils.startsWithNumber(userName)) {
			// The checks run in this order, so the first failing rule picks the message: "1a" is
			// both too short and starts with a digit, but yields USERNAME_STARTS_WITH_NUMBERS.
			return USERNAME_STARTS_WITH_NUMBERS;
		}

		// then check if username contains forbidden characters
		if (!RegistrationUtils.containsOnlyLetersAndNumbers(userName)) {
			return USERNAME_CONTAINS_FORBIDDEN_CHARS;
		}

		// then string length is checked
		if (!isUsernameLongEnough(userName)) {
			return USERNAME_TO_SHORT;
		}

		// Reached only when all three checks pass, the same case in which isVippieIdValid returns
		// true.
		return USERNAME_OK;
	}

	/**
	 * Checks if provided username is of proper length.
	 * 
	 * @param username
	 *            username to check
	 * @return <code>true</code> if username is of proper length,
	 *         <code>false</code> otherwise
	 */
	public static boolean isUsernameLongEnough(String username) {
		return (username.length() >= VippieUserUtil.MIN_USERNAME_LENGTH);
	}

	/**
	 * Checks if provided password is valid or not. Valid password must have at
	 * least MIN_PASSWORD_LENGTH characters.
	 * 
	 * @param password
	 *            password to check
	 * @return <code>true</code> if password is valid,
	 *         <code>false</code> otherwise
	 */
	public static boolean isValidPassword(String password) {
		// Length is the only password rule; null input throws NullPointerException.
		return isPasswordLongEnough(password);
	}

	/**
	 * Checks if provided password is of proper length.
	 * 
	 * @param password
	 *            password to check
	 * @return <code>true</code> if password is of proper length,
	 *         <code>false</code> otherwise
	 */
	public static boolean isPasswordLongEnough(String password) {
		return (password.length() >= VippieUserUtil.MIN_PASSWORD_LENGTH);
	}
}
