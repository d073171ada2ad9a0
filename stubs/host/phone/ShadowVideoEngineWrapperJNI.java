/*
 * Stand-in for the native video engine behind com.jalvatra.webrtc.VideoEngineWrapperJNI (a
 * Robolectric shadow of its natives): it keeps the call's video parameters and the camera
 * capability it is given and takes the camera's frames; it sends no remote frames back.
 */
package phone;

import com.jalvatra.webrtc.VideoEngineWrapperJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoEngineWrapperJNI.class)
public class ShadowVideoEngineWrapperJNI {

	/** The video parameters: width, height, bitrate, fps, key-frame method, NACK (0/1). */
	private static final int[] PARAMS = new int[6];
	/** The camera capability last set: width, height, rate. */
	public static final int[] CAMERA = new int[3];
	/** Camera frames taken. */
	public static int sFrames;

	/** A new test's engine: ShadowPJSIPWrapper starts it. */
	static synchronized void reset() {
		java.util.Arrays.fill(PARAMS, 0);
		java.util.Arrays.fill(CAMERA, 0);
		sFrames = 0;
	}

	@Implementation
	protected static synchronized void provideCameraFrame(byte[] buffer, int length, int width, int height, int rotation) {
		sFrames++;
	}

	@Implementation
	protected static synchronized void setCameraCapability(int width, int height, int rate) {
		CAMERA[0] = width;
		CAMERA[1] = height;
		CAMERA[2] = rate;
	}

	@Implementation
	protected static synchronized void setVideoWidth(int width) {
		PARAMS[0] = width;
	}

	@Implementation
	protected static synchronized int getVideoWidth() {
		return PARAMS[0];
	}

	@Implementation
	protected static synchronized void setVideoHeight(int height) {
		PARAMS[1] = height;
	}

	@Implementation
	protected static synchronized int getVideoHeight() {
		return PARAMS[1];
	}

	@Implementation
	protected static synchronized void setVideoBitrate(int bitrate) {
		PARAMS[2] = bitrate;
	}

	@Implementation
	protected static synchronized int getVideoBitrate() {
		return PARAMS[2];
	}

	@Implementation
	protected static synchronized void setVideoFps(int fps) {
		PARAMS[3] = fps;
	}

	@Implementation
	protected static synchronized int getVideoFps() {
		return PARAMS[3];
	}

	@Implementation
	protected static synchronized void setKeyFrameRequestMethod(int requestMethod) {
		PARAMS[4] = requestMethod;
	}

	@Implementation
	protected static synchronized int getKeyFrameRequestMethod() {
		return PARAMS[4];
	}

	@Implementation
	protected static synchronized void setVideoNACK(boolean enable) {
		PARAMS[5] = enable ? 1 : 0;
	}

	@Implementation
	protected static synchronized boolean getVideoNACK() {
		return PARAMS[5] == 1;
	}
}
