/*
 * Accepts a username only if it is at least MIN_USERNAME_LENGTH characters long and passes both
 * RegistrationUtils checks called in isVippieIdValid; the length check runs first and
 * short-circuits the rest.
 */
package com.dalromex.fonup.util;

import com.dalromex.fonup.registration.RegistrationUtils;

public class VippieIdValidator {
	private static final int MIN_USERNAME_LENGTH = 6;
	
	public static boolean isVippieIdValid(String userName) {
		return isUsernameLongEnough(userName) && 
				RegistrationUtils.containsOnlyLetersAndNumbers(userName) &&
						!RegistrationUtils.startsWithNumber(userName);
		
	}
	
	/**
	 * Counts UTF-16 chars, so "abcde" (5) fails and "abcdef" (6) passes; a null name throws
	 * NullPointerException before the other checks run.
	 */
	private static boolean isUsernameLongEnough(String userName) {
		return userName.length() >= MIN_USERNAME_LENGTH;
	}

}
