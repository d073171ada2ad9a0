/*
 * Reduces phone numbers to bare national digits by dropping non-digits, an international "00" and
 * one leading country code.
 */
package com.dalromex.fonup.sip;

public class PhoneNumberVippie {

	/**
	 * The national number of a phone-number login: digits without a leading "00" and country
	 * code.
	 */
	public static String vippieParseStandard(String vippieId, String countryCode) {
		String digits = vippieId.replaceAll("\\D", "");
		// E.g. "0048 601 234 567" with "48" gives "48601234567" here and "601234567" after
		// getRawNumber.
		if (digits.startsWith("00")) {
			digits = digits.substring(2);
		}
		return getRawNumber(digits, countryCode);
	}

	/**
	 * Digits of number without one leading copy of countryCode, e.g. "+48 601 234 567" and "48"
	 * give "601234567".
	 */
	public static String getRawNumber(String number, String countryCode) {
		String digits = number.replaceAll("\\D", "");
		if (digits.startsWith(countryCode)) {
			digits = digits.substring(countryCode.length());
		}
		return digits;
	}
}
