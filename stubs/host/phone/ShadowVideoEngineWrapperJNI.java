/*
 * Stand-in for the native video engine behind com.jalvatra.webrtc.VideoEngineWrapperJNI (a
 * Robolectric shadow of the natives the app calls): it takes the call's video parameters, keeps
 * the camera capability it is given and counts the camera's frames; while a call's video is on, the
 * far end's picture (a plain 320x240 RGB565 frame) comes through the render callback 15 times a second
 * from the engine's own thread.
 */
package phone;

import com.jalvatra.webrtc.VideoEngineWrapperJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@Implements(VideoEngineWrapperJNI.class)
public class ShadowVideoEngineWrapperJNI {

	/** The camera capability last set: width, height, rate. */
	public static final int[] CAMERA = new int[3];
	/** Camera frames taken. */
	public static int sFrames;
	/** The calls whose video is on. */
	private static final Set<Integer> VIDEO_CALLS = new HashSet<Integer>();
	private static ScheduledExecutorService sRemote;

	/** A new test's engine: ShadowPJSIPWrapper starts it. */
	static synchronized void reset() {
		Arrays.fill(CAMERA, 0);
		sFrames = 0;
		VIDEO_CALLS.clear();
		video(-1, false);
	}

	/** A call's video goes on or off (ShadowPJSIPWrapper tells): the far end's picture comes while one is on. */
	static synchronized void video(int callId, boolean on) {
		if (on) {
			VIDEO_CALLS.add(callId);
		} else {
			VIDEO_CALLS.remove(callId);
		}
		if (VIDEO_CALLS.isEmpty() && sRemote != null) {
			sRemote.shutdownNow();
			sRemote = null;
		} else if (!VIDEO_CALLS.isEmpty() && sRemote == null) {
			sRemote = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "video engine");
					t.setDaemon(true);
					return t;
				}
			});
			sRemote.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						VideoEngineWrapperJNI.renderVideoFrameCallback(VideoEngineWrapperJNI.allocateByteBuffer(320 * 240 * 2), 320, 240);
					} catch (RuntimeException e) {
						// the view dropped its listener meanwhile: the next frame finds none
					}
				}
			}, 0, 1000 / 15, TimeUnit.MILLISECONDS);
		}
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
