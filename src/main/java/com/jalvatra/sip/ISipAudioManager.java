/*
 * Audio control for calls. Each start and stop pair (ringing, knocking, dialing tone, hold music)
 * takes the call it serves. Speaker and Bluetooth are device-wide, while mute is read and set per
 * call id.
 */
package com.jalvatra.sip;

/**
 * Call audio: ringing, knocking (call waiting), dialing tone, hold music, speaker, mute.
 */
public interface ISipAudioManager {

	void incVolume();

	void decVolume();

	void startRinging(ISipCall call);

	void stopRinging(ISipCall call);

	void startKnocking(ISipCall call);

	void stopKnocking(ISipCall call);

	void startDialing(ISipCall call);

	void stopDialing(ISipCall call);

	void startPlayOnHoldMusic(ISipCall call);

	void stopPlayOnHoldMusic(ISipCall call);

	void playNotification();

	boolean isSpeakerEnable();

	void setSpeakerEnable(boolean enable);

	boolean isMicrophoneMuted(int callId);

	void setMicrophoneMute(int callId, boolean mute);

	void setBluetoothEnable(boolean enable);
}
