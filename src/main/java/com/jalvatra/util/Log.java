/*
 * Forwards each level to android.util.Log under the single TAG, so all output can be filtered by
 * one tag; the private constructor keeps the class from being instantiated.
 */
package com.jalvatra.util;

/**
 * Logging under one fixed tag.
 */
public final class Log {

	private static final String TAG = "fonup";

	private Log() {
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, msg);
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void d(String msg, Throwable t) {
		android.util.Log.d(TAG, msg, t);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		android.util.Log.w(TAG, msg, t);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
	}

	public static void e(Throwable t) {
		// The throwable's toString becomes the message; String.valueOf turns a null throwable into
		// the text null instead of throwing.
		android.util.Log.e(TAG, String.valueOf(t), t);
	}
}
