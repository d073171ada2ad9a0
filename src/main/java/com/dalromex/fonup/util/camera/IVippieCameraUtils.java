/*
 * Groups the per-API-level camera operations that VippieCamera delegates to; VippieCameraFactory
 * picks one implementation by API level. The VippieCameraInfo from openCamera carries the Camera
 * and its id into the other per-camera methods until closeCamera. When recording starts,
 * VippieCamera calls setupCameraParameters, getCameraDisplayOrientation, calculateImageRotation
 * and setDisplayOrientation in that order.
 */
package com.dalromex.fonup.util.camera;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Interface used for utils for specific android platform version
 * 
 */
interface IVippieCameraUtils {
    
    public int getNumberOfCameras();
    public ArrayList<VippieCameraCapability> getCameraCapabilities(boolean isFrontCamera);
    public ArrayList<VippieCameraCapability> getCameraCapabilities(VippieCameraInfo vippieCameraInfo);
    
    public VippieCameraCapability getBestMatchedCapability(boolean isFrontCamera, VippieCameraCapability desiredCapability);
    public VippieCameraCapability getBestMatchedCapability(VippieCameraInfo vippieCameraInfo, VippieCameraCapability desiredCapability);
    public int getScreenRotation(Activity activity);
    public int getCameraRotation(VippieCameraInfo vippieCameraInfo);
    public int getCameraDisplayOrientation(Activity activity, VippieCameraInfo vippieCameraInfo, int screenRotation);
    public boolean isCameraImageRotationAllowed();
    /**
     * VippieCamera passes its bucketed device orientation of 0, 90 or 270 degrees here and
     * attaches the result to each frame as its rotation.
     */
    public int calculateImageRotation(VippieCameraInfo vippieCameraInfo, int otientationDelta);
    public boolean closeCamera(VippieCameraInfo vippieCameraInfo);
    public VippieCameraInfo openCamera(boolean isFrontCamera);
    public boolean isFrontCamera(VippieCameraInfo vippieCameraInfo);
    public VippieCameraInfo setupCameraParameters(VippieCameraInfo vippieCameraInfo, VippieCameraCapability desiredCapability);
    public boolean isCameraSwitchAvailable();
    void setDisplayOrientation(VippieCameraInfo vippieCameraInfo, int degrees);
}
