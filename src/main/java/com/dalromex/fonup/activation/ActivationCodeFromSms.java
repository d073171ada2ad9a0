/*
 * Scans the SMS inbox for the activation code, and provides the regex extraction that the
 * incoming-SMS receiver also uses.
 */
package com.dalromex.fonup.activation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the activation code from an SMS already in the inbox.
 */
public class ActivationCodeFromSms {

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private Context mContext;

	public ActivationCodeFromSms(Context context) {
		mContext = context;
	}

	/**
	 * Newest first, the first message from the activation sender whose text matches the code
	 * pattern gives the code. Returns null when there is none or the inbox cannot be read.
	 */
	public String readActivationCodeFromInbox() {
		String code = null;
		Cursor cursor = null;
		try {
			// Newest first, so the loop below can stop at the first match.
			cursor = mContext.getContentResolver().query(SMS_INBOX, new String[] { "address", "body" }, null, null, "date DESC");
			// The loop ends when the rows run out or a code has been found.
			while (cursor != null && code == null && cursor.moveToNext()) {
				String address = cursor.getString(0);
				// The sender is matched by its ending, after trimming, so an address with extra
				// leading characters still matches.
				if (address != null && address.trim().endsWith(VersionManager.SMS_ACTIVATION_CODE_SENDER)) {
					code = findActivationCode(cursor.getString(1));
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing permission to read SMS, is logged and yields null.
			Log.e("ActivationCodeFromSms: cannot read sms inbox", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return code;
	}

	/**
	 * Group 1 of VersionManager.SMS_ACTIVATION_CODE_REGEX, or null when the text does not match.
	 */
	static String findActivationCode(String text) {
		if (text == null) {
			return null;
		}
		// find() looks anywhere in the text, so surrounding words do not matter; the pattern is
		// compiled on each call.
		Matcher matcher = Pattern.compile(VersionManager.SMS_ACTIVATION_CODE_REGEX).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
