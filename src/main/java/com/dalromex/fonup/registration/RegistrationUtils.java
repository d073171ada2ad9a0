/*
 * Three regex checks on whole strings, since String.matches must match all the text; none of them
 * trims.
 */
package com.dalromex.fonup.registration;

/**
 * Text checks for user names and activation codes.
 */
public class RegistrationUtils {

	/**
	 * Only ASCII letters and digits; "" passes.
	 */
	public static boolean containsOnlyLetersAndNumbers(String text) {
		return text.matches("[A-Za-z0-9]*");
	}

	/**
	 * False for "".
	 */
	public static boolean startsWithNumber(String text) {
		// Only the first character is checked, so "7abc" passes.
		return text.matches("[0-9].*");
	}

	/**
	 * An activation code is exactly four digits, as in VersionManager.SMS_ACTIVATION_CODE_REGEX.
	 */
	public static boolean isCodeValid(String code) {
		return code != null && code.matches("[0-9]{4}");
	}
}
