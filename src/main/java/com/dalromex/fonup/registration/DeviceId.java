/*
 * All three public getters return one and the same value from getDeviceId(Context); only the
 * context differs, the application's own or the caller's. The id survives restarts but not a
 * clearing of the app's data.
 */
package com.dalromex.fonup.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.fonup.VippieApplication;

import java.util.UUID;

/**
 * One random UUID per installation, created on first use and kept in private preferences.
 */
public class DeviceId {

	private static final String PREFS_NAME = "device_id";
	private static final String KEY_DEVICE_ID = "device_id";

	public static String getDeviceId() {
		return getDeviceId(VippieApplication.getContext());
	}

	/**
	 * The same id, already in the 8-4-4-4-12 form of a SIP instance UUID.
	 */
	public static String getDeviceIdSipInstanceLikeFormat() {
		return getDeviceId();
	}

	/**
	 * The same id, sent as "udid" with the number registration requests.
	 */
	public static String generateVippieRegistrationLikeUdidNew(Context context) {
		return getDeviceId(context);
	}

	/**
	 * Synchronized so two first calls cannot both find no id and store two different UUIDs; commit
	 * writes before the id is returned.
	 */
	private static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(KEY_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}
}
