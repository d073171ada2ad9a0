/*
 * Bridges Java and native video code. Native methods receive camera frames and call parameters,
 * while the static allocateByteBuffer and renderVideoFrameCallback let native code hand decoded
 * frames to one registered listener. init reads the app settings and passes them to
 * setVideoSettings, which sends the call parameters to native code and then sets the camera
 * capture format.
 */
package com.jalvatra.webrtc;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.settings.AndroidSettings;
import com.dalromex.fonup.util.camera.VippieCameraCapability;
import com.dalromex.fonup.util.camera.VippieCameraFactory;

import java.nio.ByteBuffer;

public class VideoEngineWrapperJNI {

    //jni video capture methods
    public static native void provideCameraFrame(byte[] buffer, int length, int width, int height, int rotation);

    public static native void setCameraCapability(int width, int height, int rate);


    //jni video playback methods
    private static IncomingVideoFrameListener sIncomingVideoFrameListener = null;

    /**
     * Only one listener is held, so a later call replaces the earlier one; passing null makes the
     * callback drop frames.
     */
    public static void setVideoRenderListener(IncomingVideoFrameListener incomingVideoFrameListener) {
        sIncomingVideoFrameListener = incomingVideoFrameListener;
    }

    //playback video
    public interface IncomingVideoFrameListener {
        void renderFrame(ByteBuffer byteBuffer, int width, int height);
    }

    /**
     * Allocates a direct buffer, which native code can address, and returns it as Object for the
     * callback side.
     */
    public static Object allocateByteBuffer(int length) {
        return ByteBuffer.allocateDirect(length);
    } //static for callback

    /**
     * Casts the buffer to ByteBuffer, and drops the frame if no listener is registered.
     */
    public static void renderVideoFrameCallback(Object buffer, int w, int h) {
        if (sIncomingVideoFrameListener != null) {
            sIncomingVideoFrameListener.renderFrame((ByteBuffer)buffer, w, h);
        }
    }

    //video calls parameters

    private static VideoEngineWrapperJNI sInstance = null;

    public static native void setVideoWidth(int width);

    public static native int getVideoWidth();

    public static native void setVideoHeight(int height);

    public static native int getVideoHeight();

    public static native void setVideoBitrate(int bitrate);

    public static native int getVideoBitrate();

    public static native void setVideoFps(int fps);

    public static native int getVideoFps();

    public static native void setKeyFrameRequestMethod(int requestMethod);

    public static native int getKeyFrameRequestMethod();

    public static native void setVideoNACK(boolean enable);

    public static native boolean getVideoNACK();

    /**
     * Creation runs under the class lock, so concurrent first calls yield one instance.
     */
    public static VideoEngineWrapperJNI getInstance() {
        synchronized (VideoEngineWrapperJNI.class) {
            if (sInstance == null) {
                sInstance = new VideoEngineWrapperJNI();
            }
        }
        return sInstance;
    }

    /**
     * Reads the settings anew on each call, so settings changes take effect on the next init.
     */
    public void init() {
        final AndroidSettings settings = VippieApplication.getSettings();
        setVideoSettings(settings.getVideoSize().width, settings.getVideoSize().height, settings.getVideoFPS(), settings.getVideoBPS());
    }

    /**
     * Call parameters are set first, then the camera capture format is derived from the same
     * requested values.
     */
    public static void setVideoSettings(int width, int height, int fps, int bps) {
        //set call params values and calculate the camera capture params from them
        VideoEngineWrapperJNI.setVideoWidth(width);
        VideoEngineWrapperJNI.setVideoHeight(height);
        VideoEngineWrapperJNI.setVideoFps(fps);
        VideoEngineWrapperJNI.setVideoBitrate(bps);
        // camera setting 2 selects the front camera
        boolean mediaFrontCamera = VippieApplication.getSettings().getVideoCamera() == 2;
        VippieCameraCapability bestCapability =
                VippieCameraFactory.getInstance().getBestMatchedCapability(mediaFrontCamera, new VippieCameraCapability(width, height, fps));
        // Capture uses the matched capability, not the request: a 640x480 at 30 fps request may
        // capture at a different size, with the match's maxFPS as the rate.
        VideoEngineWrapperJNI.setCameraCapability(
                bestCapability.width, bestCapability.height, bestCapability.maxFPS);
    }
}
