/*
 * Puts the audio manager into communication mode and takes a Wi-Fi lock when a call starts
 * ringing. It undoes both only after asking the calls manager for the current calls and finding
 * none.
 */
package com.jalvatra.audio;

import android.content.Context;
import android.media.AudioManager;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.WifiLockHelper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.util.Log;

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

	/**
	 * Only once no call remains: the call mode and the Wi-Fi lock stay with the other calls.
	 */
	public static void broadcastAudioNormal(Context context) {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			// If requestCalls throws, the error is only logged, and the call mode and Wi-Fi lock
			// stay as they are.
			VippieApplication.getSipManager().getCallManager().requestCalls(new SipCallsManagerListenerStub() {
				@Override
				public void onCalls(ISipCall[] calls, ISipCall activeCall) {
					// Any remaining call, even one on hold, keeps the call mode; a conference
					// counts as a single entry.
					if (calls.length == 0) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						WifiLockHelper.releaseWifiLock();
					}
				}
			});
		} catch (ISipCallsManager.SipCallsManagerException e) {
			Log.e(e);
		}
	}
}
