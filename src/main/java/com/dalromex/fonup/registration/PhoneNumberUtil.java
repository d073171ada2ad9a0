/*
 * Reads the country rows once at construction and matches a number's leading digits against their
 * calling codes; Country wraps one matched row and reads its ISO and calling code back out of the
 * row text.
 */
package com.dalromex.fonup.registration;

import android.content.Context;

import com.dalromex.fonup.R;

/**
 * Finds the country of a number typed with an international prefix ("+", "00" or "011"), using
 * the calling codes of the country rows (R.array.countries, e.g. "Poland (+48) [PL]").
 */
public class PhoneNumberUtil {

	private static final int MAX_COUNTRY_CODE_LENGTH = 4;

	private String[] mEntries;

	public PhoneNumberUtil(Context context) {
		mEntries = context.getResources().getStringArray(R.array.countries);
	}

	/**
	 * Returns null when the number has no international prefix or no known calling code. The
	 * longest known code wins; when several rows share it (+1, +7, ...), the selected row is
	 * preferred, else the first such row.
	 */
	public Country getCountryForNumberWithDefault(String number, String selectedCountryRow) {
		String digits = number.replaceAll("\\D", "");
		// With "+" the digits already start at the country code; otherwise "00" or "011" is
		// stripped, e.g. "0048 501..." gives "48501...", and a number with neither prefix gives
		// null.
		if (!number.trim().startsWith("+")) {
			if (digits.startsWith("00")) {
				digits = digits.substring(2);
			} else if (digits.startsWith("011")) {
				digits = digits.substring(3);
			} else {
				return null;
			}
		}
		// Tries the longest prefix first, so for "1242..." "(+1242)" is looked for before
		// "(+124)", "(+12)" and "(+1)"; the brackets keep "(+4)" from matching a "(+48)" row.
		for (int length = Math.min(MAX_COUNTRY_CODE_LENGTH, digits.length()); length > 0; length--) {
			String code = "(+" + digits.substring(0, length) + ")";
			if (selectedCountryRow != null && selectedCountryRow.contains(code)) {
				return new Country(selectedCountryRow);
			}
			for (String entry : mEntries) {
				if (entry.contains(code)) {
					return new Country(entry);
				}
			}
		}
		return null;
	}

	public static class Country {

		private String mEntry;

		Country(String entry) {
			mEntry = entry;
		}

		public String getIso() {
			return mEntry.substring(mEntry.indexOf('[') + 1, mEntry.indexOf(']'));
		}

		public int getCountryCode() {
			return Integer.parseInt(mEntry.substring(mEntry.indexOf("(+") + 2, mEntry.indexOf(')')));
		}

		@Override
		public String toString() {
			return mEntry;
		}
	}
}
