package com.jalvatra.audio;

import android.content.Context;
import android.media.AudioManager;

import com.dalromex.fonup.util.WifiLockHelper;

/**
 * Switches the device audio between call mode (from ringing to hang-up) and normal; Wi-Fi is kept
 * awake while in call mode.
 */
public class AudioController {

	public static void broadcastAudioRinging(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		WifiLockHelper.acquireWifiLock(context);
	}

	public static void broadcastAudioNormal(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		WifiLockHelper.releaseWifiLock();
	}
}
