/*
 * Stand-in for the native video engine behind com.jalvatra.webrtc.VideoEngineWrapperJNI (a
 * Robolectric shadow of the natives the app calls): it takes the call's video parameters, keeps
 * the camera capability it is given and counts the camera's frames; it sends no remote frames back.
 */
package phone;

import com.jalvatra.webrtc.VideoEngineWrapperJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(VideoEngineWrapperJNI.class)
public class ShadowVideoEngineWrapperJNI {

	/** The camera capability last set: width, height, rate. */
	public static final int[] CAMERA = new int[3];
	/** Camera frames taken. */
	public static int sFrames;

	/** A new test's engine: ShadowPJSIPWrapper starts it. */
	static synchronized void reset() {
		Arrays.fill(CAMERA, 0);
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
	protected static void setVideoWidth(int width) {
	}

	@Implementation
	protected static void setVideoHeight(int height) {
	}

	@Implementation
	protected static void setVideoBitrate(int bitrate) {
	}

	@Implementation
	protected static void setVideoFps(int fps) {
	}
}
