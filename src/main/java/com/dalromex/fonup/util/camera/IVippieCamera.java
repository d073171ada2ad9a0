package com.dalromex.fonup.util.camera;

import android.view.SurfaceHolder;

/**
 * Class dedicated to provide Vippie implementation of camera.
 * 
 */
public interface IVippieCamera extends SurfaceHolder.Callback {
	/**
	 * Sets local camera preview in provided surface and starts grabbing camera
	 * frames.
	 * 
	 * @param surfaceHolder
	 *            Preview surface
	 */
	public void setLocalCameraPreview(SurfaceHolder surfaceHolder);

	/**
	 * Sets VippieCamera listener for grabbing frames and VippieCamera events.
	 * 
	 * @param listener
	 *            Listener to sent grabbed frames to.
	 */
	public void setVippieCameraListener(IVippieCameraListener listener);

	/**
	 * Starts grabbing camera frames.
	 */
	public void startRecording(SurfaceHolder surfaceHolder);

	/**
	 * Stops grabbing camera frames.
	 */
	public void stopRecording();

	/**
	 * Applies best matched capability to active camera.
	 * 
	 * @param capability
	 *            The capability to be applied to camera
	 */
	public void applyBestMatchedCapability(VippieCameraCapability capability);

	/**
	 * In VippieCamera this asks the camera utils about the currently opened camera.
	 */
	public boolean isFrontCamera();
	
	/**
	 * In VippieCamera this stops recording, opens the other camera and restarts recording on the
	 * last preview surface.
	 */
	public void switchCamera();
}
