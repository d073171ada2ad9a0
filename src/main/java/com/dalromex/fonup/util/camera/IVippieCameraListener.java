/*
 * Receives VippieCamera events: recording start and stop, and captured frames with their size and
 * orientation.
 */
package com.dalromex.fonup.util.camera;

/**
 * Interface providing camera events notifications.
 * 
 */
public interface IVippieCameraListener {
	public void onCapturedFrame(IVippieCamera vippieCamera, byte[] videoFrame, int width, int height, int orientation);

	public void onCameraRecordingStarted(IVippieCamera vippieCamera);
	
	public void onCameraRecordingStopped(IVippieCamera vippieCamera);
}
