/*
 * Formats dates with a pattern fixed at construction; keeping one formatter per thread matters
 * because SimpleDateFormat keeps mutable state between calls.
 */
package com.dalromex.fonup.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleDateFormat per thread, so one instance can be shared between threads.
 */
public class SafeSimpleDateFormat {

	private final ThreadLocal<SimpleDateFormat> mFormat;

	public SafeSimpleDateFormat(final String pattern) {
		// initialValue runs on a thread's first get, so each thread builds its formatter once and
		// reuses it for every later format call.
		mFormat = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat(pattern);
			}
		};
	}

	public String format(Date date) {
		return mFormat.get().format(date);
	}
}
