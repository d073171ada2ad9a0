/*
 * Declares static native entry points that switch audio processing options, loudspeaker routing
 * and per-transport call mute, where each setter returns an int and the getters read state back.
 */
package com.jalvatra.webrtc;

public class AudioEngineWrapperJNI
{
	public static native int setECStatus(boolean status);
	public static native int setAGCStatus(boolean status);
	public static native int setDTMFMode(boolean status);
	public static native int setNSStatus(boolean status);
	public static native int setAecmMode(int mode, boolean echoMode);
	public static native int setLoudspeakerStatus(boolean enable);
	public static native boolean getLoudspeakerStatus();
	/**
	 * Mute is set and read per transport id.
	 */
	public static native int setCallMute(int transportId, boolean enable);
	public static native boolean getCallMuteStatus(int transportId);
}
