/*
 * Converts between dates and text: it parses the calls log's timestamp text in a given zone and
 * formats dates with the device's date and time settings.
 */
package com.dalromex.fonup.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateAndTimeFormater {

	private DateAndTimeFormater() {
	}

	/**
	 * Parses the "yyyy-MM-dd HH:mm:ss" text of the calls log in the given time zone.
	 */
	public static Date parseToDate(String text, TimeZone timeZone) throws ParseException {
		// A new format is made on every call, as SimpleDateFormat is not thread-safe and the zone
		// is set per call.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(timeZone);
		return format.parse(text);
	}

	public static String formatDateAsDateAndTime(Context context, Date date) {
		return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
	}
}
