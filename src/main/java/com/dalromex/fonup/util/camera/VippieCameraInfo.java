package com.dalromex.fonup.util.camera;

import android.hardware.Camera;

/**
 * Contains implementation specific Camera object and its ID
 * 
 */

class VippieCameraInfo {
    /**
     * {@link android.hardware.Camera} object
     */
    public Camera mCamera;
    /**
     * Camera ID, in case implementation supports multiple camera devices
     */
    public int mCameraId;

    /**
     * The fields are public and mutable; VippieCamera uses mCamera directly for preview, callbacks
     * and buffers.
     */
    public VippieCameraInfo(Camera camera, int id) {
        mCamera = camera;
        mCameraId = id;
    }
}
