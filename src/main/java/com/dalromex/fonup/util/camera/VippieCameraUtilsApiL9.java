/*
 * Picks cameras by platform index and derives orientation and facing from each camera's platform
 * info. openCamera resolves an index through findCameraIndex and stores it in VippieCameraInfo,
 * and every later orientation or facing query looks that id up with Camera.getCameraInfo. Two
 * settings shift front-camera angles by 180: the tablet fix, read once in the constructor, and the
 * preview horizontal fix, read on each call.
 */
package com.dalromex.fonup.util.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

/**
 * Camera utils implementation for android api level 9
 */
class VippieCameraUtilsApiL9 extends VippieCameraUtilsApiL8 {

	/**
	 * Set once from the video tablet fix setting; only calculateImageRotation reads it, and only
	 * for front cameras.
	 */
	private boolean isTablet;

	public VippieCameraUtilsApiL9() {
		final Settings settings = VippieApplication.getSettings();
		this.isTablet = settings.isVideoTabletFixEnabled();
		Log.i("VippieCameraApiL9: isTablet: "+isTablet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VippieCameraInfo openCamera(boolean useFront) {
		// The index found here is both the id passed to Camera.open and the id stored for the
		// later Camera.getCameraInfo lookups.
		int cameraIdx = findCameraIndex(useFront);

		final Camera camera = Camera.open(cameraIdx);

		return new VippieCameraInfo(camera, cameraIdx);
	}

	/**
	 * find camera index of front or back camera
	 * 
	 * @param useFront
	 *            whether to use front camera
	 * @return camera index /id/
	 */
	private int findCameraIndex(boolean useFront) {
		// Stays 0 when a front camera is asked for but none faces front, so the call then opens
		// index 0.
		int cameraIdx = 0;
		if (useFront) {
			CameraInfo info = new CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
					cameraIdx = i;
					break;
				}
			}
		} else {
			cameraIdx = 0; // back camera
		}
		return cameraIdx;
	}

	@Override
	public boolean isCameraSwitchAvailable() {
		// Switching needs at least two cameras; a count of one or zero gives false.
		int noCams = Camera.getNumberOfCameras();
		return (noCams > 1) ? true : false;
	}

	@Override
	protected int getPixelFormat() {
		return ImageFormat.NV21;
	}

	@Override
	public int getCameraDisplayOrientation(Activity activity, VippieCameraInfo cameraInfo, int screenRotation) {
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraInfo.mCameraId, info);
		// The rotation used is read here from the activity's display; the screenRotation argument
		// takes no part in the result.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Settings settings = VippieApplication.getSettings();
			if(settings.isPreviewHorizontalFixEnabled())
			{
				degrees += 180;
			}
			// Front example: sensor 270 and display 90 give (270+90)%360 = 0, then (360-0)%360 =
			// 0; with the horizontal fix degrees becomes 270, giving 180 and then 180.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Back example: sensor 90 and display 90 give (90-90+360)%360 = 0; adding 360 keeps
			// the operand non-negative before %.
			result = (info.orientation - degrees + 360) % 360;
		}
		
		return result;
	}

	@Override
	public int getCameraRotation(VippieCameraInfo cameraInfo) {
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraInfo.mCameraId, info);
		return info.orientation;
	}

	@Override
	public boolean isFrontCamera(VippieCameraInfo camera) {
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(camera.mCameraId, info);
		return (info.facing == CameraInfo.CAMERA_FACING_FRONT) ? true : false;
	}
	
	@Override
	public boolean isCameraImageRotationAllowed() {
		return true;
	}

	@Override
	public int calculateImageRotation(VippieCameraInfo cameraInfo, int phoneOrientation) {
		int imageRotation = 0;
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraInfo.mCameraId, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			imageRotation = (info.orientation - phoneOrientation);
			if(isTablet)
				imageRotation -= 180;
			imageRotation %= 360;
			// Java % keeps the sign, so a negative angle is wrapped into 0..359. For example, sensor
			// 270 with phone 0 gives 270; with the tablet fix and phone 180, -90 gives 270.
			imageRotation = (imageRotation + 360) % 360;
			// correction for front camera
			Settings settings = VippieApplication.getSettings();
			if(settings.isPreviewHorizontalFixEnabled())
			{
				imageRotation = (imageRotation - 180) % 360;
			}
		} else {
			// Back example: sensor 90 and phone 90 give 180; phone 270 gives (90+270+360)%360 = 0.
			imageRotation = (info.orientation + phoneOrientation + 360) % 360;
		}
		return imageRotation;
	}

	@Override
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
}
