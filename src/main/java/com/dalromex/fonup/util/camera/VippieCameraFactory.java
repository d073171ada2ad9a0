package com.dalromex.fonup.util.camera;

import android.app.Activity;
import android.content.Context;

import com.dalromex.fonup.util.VersionManager;

import java.util.ArrayList;

/**
 * Hands out at most one VippieCamera at a time; the static fields hold the camera in use and the
 * helper chosen by API level.
 */
public class VippieCameraFactory {

	/**
	 * Static instance of factory object
	 */
	private static VippieCameraFactory sInstance = null;
	private static VippieCamera sCameraInUse;
	/**
	 * Contains class that provides API Level specific implementation
	 */
	private static IVippieCameraUtils sVippieCameraUtils;

	private VippieCameraFactory() {
		// sVippieCameraUtils is set only here, so it stays null until getInstance first runs.
		sVippieCameraUtils = getVippieCameraUtils();
	}

	/**
	 * Gets instance of {@link VippieCameraFactory} class.
	 * 
	 * @return Instance of {@link VippieCameraFactory}
	 */
	public static VippieCameraFactory getInstance() {
		synchronized (VippieCameraFactory.class) {
			if (sInstance == null) {
				sInstance = new VippieCameraFactory();
			}
		}
		return sInstance;
	}

	/**
	 * Requests camera instance.
	 * 
	 * @param context
	 *            Context used by the camera, expected to be an {@link Activity}.
	 * @param useFrontCamera
	 *            indicates that front camera is requested by caller.
	 * @return {@link IVippieCamera} object
	 * @throws VippieCameraFactoryException
	 *             if a camera is already in use
	 */
	public IVippieCamera requestCamera(Context context, boolean useFrontCamera)
			throws VippieCameraFactoryException {

		// A second request before releaseCamera throws instead of opening the camera again.
		if (sCameraInUse != null) {
			throw new VippieCameraFactoryException("VippieCamera already in use!");
		}

		sCameraInUse = new VippieCamera(context, useFrontCamera, sVippieCameraUtils);

		return sCameraInUse;
	}

	/**
	 * Releases passed camera. If operation succeeds true is returned and
	 * provided param becomes invalid, cannot be used in factory, and cannot be
	 * used by application.
	 * 
	 * @param vippieCamera
	 *            instance to be release.
	 * @return <code>true</code> if operation succeeds
	 * @throws VippieCameraFactoryException
	 *             if provided instance is not the camera in use
	 */
	public boolean releaseCamera(IVippieCamera vippieCamera) throws VippieCameraFactoryException {

		// VippieCamera does not override equals, so this is an identity check. With no camera in
		// use every instance is unknown.
		if (sCameraInUse == null || !sCameraInUse.equals(vippieCamera)) {
			throw new VippieCameraFactoryException("Unknown VippieCamera instance!");
		}

		// release() only queues the shutdown on the camera's worker, so the slot is freed before
		// the camera is actually closed.
		sCameraInUse.release();
		sCameraInUse = null;

		return true;
	}

	private IVippieCameraUtils getVippieCameraUtils() {
		final int API_LEVEL_7 = 7;
		final int API_LEVEL_8 = 8;
		int apiLevel = VersionManager.getApiLevel();
		IVippieCameraUtils vippieCameraUtils;

		// Examples: API 7 or lower uses the L7 helper, API 8 uses the L8 helper, and API 9 and
		// above use the L9 helper.
		if (apiLevel <= API_LEVEL_7) {
			vippieCameraUtils = new VippieCameraUtilsApiL7();
		} else if (apiLevel <= API_LEVEL_8) {
			vippieCameraUtils = new VippieCameraUtilsApiL8();
		} else {
			vippieCameraUtils = new VippieCameraUtilsApiL9();
		}
		return vippieCameraUtils;
	}

	public int getNumberOfCameras() {
		return sVippieCameraUtils.getNumberOfCameras();
	}
	
	public boolean isCameraSwitchAvailable() {
		return sVippieCameraUtils.isCameraSwitchAvailable();
	}

	public VippieCameraCapability getBestMatchedCapability(boolean isFrontCamera, VippieCameraCapability desiredCapability) {
		return sVippieCameraUtils.getBestMatchedCapability(isFrontCamera, desiredCapability);
	}
	
	public ArrayList<VippieCameraCapability> getCameraCapabilities(boolean isFrontCamera) {
		return sVippieCameraUtils.getCameraCapabilities(isFrontCamera);
	}
	
	/**
	 * VippieCamera treats this value as a Surface.ROTATION_* constant, not as degrees.
	 */
	public int getScreenRotation(Activity activity) {
		return sVippieCameraUtils.getScreenRotation(activity);
	}
}
