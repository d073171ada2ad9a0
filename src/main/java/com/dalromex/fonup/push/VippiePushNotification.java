/*
 * Groups the string keys found in push extras with helpers that turn them into a call kind or a
 * platform index.
 */
package com.dalromex.fonup.push;

import com.dalromex.fonup.util.VersionManager;

/**
 * Keys carried by push notifications.
 */
public class VippiePushNotification {

	public static class CallInfoPushNotification {
		public static final String INCOMING_CALL_KEY = "incoming_call";

		/**
		 * True for the "key" of an incoming-call push; any other key is a missed call.
		 */
		public static boolean isIncomingCallInfo(String key) {
			return INCOMING_CALL_KEY.equals(key);
		}
	}

	public static class SocialPushNotification {
		/**
		 * Order matters: an entry's index is the platform number getPlatrofmFromKey returns, so
		 * entries must not be moved or inserted in the middle.
		 */
		private static final String[] PLATFORM_KEYS = { VersionManager.PLATFORM_NAME, "iphone", "bb", "symbian", "pc" };

		/**
		 * 0 android, 1 iphone, 2 bb, 3 symbian, 4 pc; -1 for an unknown or missing key.
		 */
		public static int getPlatrofmFromKey(String osKey) {
			for (int i = 0; i < PLATFORM_KEYS.length; i++) {
				if (PLATFORM_KEYS[i].equals(osKey)) {
					return i;
				}
			}
			return -1;
		}
	}
}
