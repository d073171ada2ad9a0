/*
 * Applies display orientation to the open camera and reads screen rotation from the default
 * display, where the base class does nothing or returns 0.
 */
package com.dalromex.fonup.util.camera;

import android.app.Activity;

class VippieCameraUtilsApiL8 extends VippieCameraUtilsApiL7 {
    @Override
    public void setDisplayOrientation(VippieCameraInfo cameraInfo, int degrees) {
        cameraInfo.mCamera.setDisplayOrientation(degrees);
    }

    @Override
    public int getScreenRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }
}
