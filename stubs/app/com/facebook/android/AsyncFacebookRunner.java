/*
 * Stand-in for the Facebook SDK 3 class com.facebook.android.AsyncFacebookRunner: only its
 * constructor is used.
 */
package com.facebook.android;

public class AsyncFacebookRunner {

	/**
	 * The Facebook argument is ignored; the SDK class keeps it for its requests.
	 */
	public AsyncFacebookRunner(Facebook facebook) {
	}
}
