/*
 * Checks a whole string against Android's e-mail pattern, treating null as invalid.
 */
package com.dalromex.fonup.util;

import android.util.Patterns;

public final class EmailValidator {

	private EmailValidator() {
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
