/*
 * Tests the camera layer on shadowed cameras. The factory hands out one camera at a time, and a
 * camera's setup, preview and switch run as jobs on its worker thread. Preview frames reach the
 * video engine shadow through callback buffers. Because the work is asynchronous, the tests wait
 * either by posting a marker job behind the queued ones or by polling a condition. Other tests
 * check size and rate matching, frame rotation, the API-level fallback, the worker's job order and
 * the frame buffer queue directly.
 */
package com.dalromex.fonup.util.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.dalromex.fonup.util.VersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import phone.PhoneCamera;
import phone.ShadowVideoEngineWrapperJNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VippieCameraTest {

	private Activity mActivity;
	private VippieCamera mCamera;

	@Before
	public void setUp() {
		// The shadowed camera must be in place before the factory opens anything.
		PhoneCamera.install();
		// The factory keeps a static instance and a static camera in use; clearing both keeps one
		// test's camera from blocking the next.
		ReflectionHelpers.setStaticField(VippieCameraFactory.class, "sInstance", null);
		ReflectionHelpers.setStaticField(VippieCameraFactory.class, "sCameraInUse", null);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Tests that release their own camera set mCamera to null, so it is not released twice
		// here.
		if (mCamera != null) {
			VippieCameraFactory.getInstance().releaseCamera(mCamera);
		}
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 2000 rounds, about 20 s, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/** Waits until the camera's worker has run every job posted so far. */
	private void drain(VippieCamera camera) throws Exception {
		// The worker runs jobs in the order posted, so when this marker job runs, every job posted
		// before it has finished; only jobs posted at the front break that order.
		final CountDownLatch done = new CountDownLatch(1);
		VippieCameraWorker worker = ReflectionHelpers.getField(camera, "mWorker");
		worker.postJob(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private VippieCamera request(boolean front) throws Exception {
		// Keeping the camera in mCamera lets tearDown release it, and drain waits for the jobs
		// already queued for it.
		mCamera = (VippieCamera) VippieCameraFactory.getInstance().requestCamera(mActivity, front);
		drain(mCamera);
		return mCamera;
	}

	@Test
	public void oneCameraAtATimeIsHandedOut() throws Exception {
		VippieCameraFactory factory = VippieCameraFactory.getInstance();
		IVippieCamera first = request(false);
		try {
			// A second request while one is handed out throws instead of returning another camera.
			factory.requestCamera(mActivity, false);
			fail("a second camera while the first is in use");
		} catch (VippieCameraFactoryException e) {
			// expected
		}
		assertTrue(factory.releaseCamera(first));
		// Cleared so that tearDown does not release the camera that was just released.
		mCamera = null;
		try {
			// Releasing a camera that is no longer handed out throws.
			factory.releaseCamera(first);
			fail("a camera released twice");
		} catch (VippieCameraFactoryException e) {
			// expected
		}
		assertNotSame(first, request(true));
		assertTrue(mCamera.isFrontCamera());
	}

	@Test
	public void previewFeedsTheVideoEngineWithNv21Frames() throws Exception {
		request(false);
		// Without an applied capability the camera cannot be set up, so this must come before
		// surfaceChanged.
		mCamera.applyBestMatchedCapability(new VippieCameraCapability(320, 240, 15));
		SurfaceView surface = new SurfaceView(mActivity);
		mCamera.surfaceChanged(surface.getHolder(), 0, 320, 240);
		// surfaceChanged only queues the start, so the test polls for recording and then drains
		// the rest of the setup.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return mCamera.isRecording();
			}
		});
		drain(mCamera);
		Camera camera = mCamera.mVippieCameraInfo.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		// Three callback buffers are queued, each sized for one NV21 frame at 12 bits per pixel:
		// 320 × 240 × 12 / 8 = 115200 bytes.
		assertEquals(3, buffers.size());
		assertEquals(320 * 240 * 12 / 8, buffers.get(0).length);
		int frames = ShadowVideoEngineWrapperJNI.sFrames;
		byte[] first = buffers.get(0);
		// the phone's camera fills a queued buffer 15 times a second
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// At 15 frames a second a frame comes every 66.7 ms, so 100 ms gives the engine exactly
		// one more frame.
		assertEquals(frames + 1, ShadowVideoEngineWrapperJNI.sFrames);
		// the buffer goes back to the camera
		assertSame(first, buffers.get(2));

		// Destroying the surface stops recording on the worker, so the test polls again before
		// checking that the preview stopped.
		mCamera.surfaceDestroyed(surface.getHolder());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !mCamera.isRecording();
			}
		});
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void aFailedStartIsNotTakenForRecording() throws Exception {
		request(false);
		SurfaceView surface = new SurfaceView(mActivity);
		// no capability applied yet: the camera cannot be set up
		mCamera.surfaceChanged(surface.getHolder(), 0, 320, 240);
		drain(mCamera);
		// A failed start leaves isRecording false; a second surfaceChanged after the capability is
		// set then starts recording.
		assertFalse(mCamera.isRecording());
		mCamera.applyBestMatchedCapability(new VippieCameraCapability(320, 240, 15));
		mCamera.surfaceChanged(surface.getHolder(), 0, 320, 240);
		drain(mCamera);
		assertTrue(mCamera.isRecording());
	}

	@Test
	public void switchingReopensTheOtherCameraAndRestarts() throws Exception {
		request(false);
		mCamera.applyBestMatchedCapability(new VippieCameraCapability(320, 240, 15));
		SurfaceView surface = new SurfaceView(mActivity);
		mCamera.surfaceChanged(surface.getHolder(), 0, 320, 240);
		drain(mCamera);
		// The back camera object is kept so the test can tell when the switch has opened a new
		// one.
		final Camera back = mCamera.mVippieCameraInfo.mCamera;
		assertTrue(VippieCameraFactory.getInstance().isCameraSwitchAvailable());

		mCamera.switchCamera();
		// The switch runs on the worker, so the test polls until a different camera object is in
		// place and recording.
		until(new Callable<Boolean>() {
			public Boolean call() {
				VippieCameraInfo info = mCamera.mVippieCameraInfo;
				return info != null && info.mCamera != back && mCamera.isRecording();
			}
		});
		assertTrue(shadowOf(back).isReleased());
		assertTrue(mCamera.isFrontCamera());
		assertTrue(mCamera.isRecording());
		assertTrue(shadowOf(mCamera.mVippieCameraInfo.mCamera).isPreviewing());
	}

	@Test
	public void capabilityMatchingTakesTheNearestSizeAtOrAboveTheRequest() {
		VippieCameraUtilsApiL7 utils = new VippieCameraUtilsApiL7() {
			@Override
			protected List<Integer> getSupportedFpsValues(Camera.Parameters cameraParams) {
				List<Integer> rates = new ArrayList<Integer>();
				rates.add(10);
				rates.add(15);
				rates.add(30);
				return rates;
			}
		};
		VippieCameraInfo info = utils.openCamera(false);
		try {
			Camera.Parameters parameters = info.mCamera.getParameters();
			// These sizes are added to the shadow's own list, which the assert below shows already
			// holds 320x240 and 640x480.
			shadowOf(parameters).addSupportedPreviewSize(176, 144);
			shadowOf(parameters).addSupportedPreviewSize(1280, 720);
			info.mCamera.setParameters(parameters);
			List<String> sizes = new ArrayList<String>();
			for (Camera.Size size : info.mCamera.getParameters().getSupportedPreviewSizes()) {
				sizes.add(size.width + "x" + size.height);
			}
			assertTrue(sizes.toString(), sizes.contains("320x240") && sizes.contains("640x480"));

			// An exact match is kept. 352x288 is wider than 320x240, so the nearest size at or
			// above it is 640x480. 1920x1080 is above every size, so the largest, 1280x720, is
			// taken, at 30 fps as asked.
			assertCapability("320x240@15", utils.getBestMatchedCapability(info, new VippieCameraCapability(320, 240, 15)));
			assertCapability("640x480@15", utils.getBestMatchedCapability(info, new VippieCameraCapability(352, 288, 15)));
			assertCapability("1280x720@30", utils.getBestMatchedCapability(info, new VippieCameraCapability(1920, 1080, 30)));
		} finally {
			utils.closeCamera(info);
		}
	}

	/** A camera that takes no "camera-id" parameter. */
	@Implements(Camera.class)
	public static class CameraWithoutIds extends PhoneCamera {
		/**
		 * The last camera opened, kept so the test can check it was released after openCamera
		 * failed.
		 */
		static Camera sOpened;

		@Implementation
		protected static Camera open() {
			return sOpened = ShadowCamera.open();
		}

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			// Any parameters that carry a camera-id are refused.
			if (parameters.get("camera-id") != null) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}
	}

	@Test
	@Config(shadows = CameraWithoutIds.class)
	public void aCameraThatRefusesItsIdIsReleased() {
		for (boolean front : new boolean[] { true, false }) {
			try {
				new VippieCameraUtilsApiL7().openCamera(front);
				fail("a camera without ids");
			} catch (RuntimeException e) {
				// For each facing, openCamera must throw, and the camera it opened must be
				// released rather than left open.
				assertTrue(shadowOf(CameraWithoutIds.sOpened).isReleased());
			}
		}
	}

	private static void assertCapability(String expected, VippieCameraCapability capability) {
		assertEquals(expected, capability.width + "x" + capability.height + "@" + capability.maxFPS);
	}

	@Test
	public void videoSettingsGiveTheEngineTheMatchedCameraSize() {
		// The engine shadow records the camera width and height it is given; the other two
		// arguments are not checked.
		com.jalvatra.webrtc.VideoEngineWrapperJNI.setVideoSettings(640, 480, 15, 256);
		assertEquals(640, ShadowVideoEngineWrapperJNI.CAMERA[0]);
		assertEquals(480, ShadowVideoEngineWrapperJNI.CAMERA[1]);
	}

	@Test
	public void framesAreRotatedByCameraFacingAndPhoneOrientation() {
		VippieCameraUtilsApiL9 utils = new VippieCameraUtilsApiL9();
		VippieCameraInfo back = new VippieCameraInfo(null, 0);
		VippieCameraInfo front = new VippieCameraInfo(null, 1);
		// The expected values fit back = orientation + 90 and front = 270 − orientation, modulo
		// 360: back at 90 gives 180, and front at 90 gives 180.
		assertEquals(90, utils.calculateImageRotation(back, 0));
		assertEquals(180, utils.calculateImageRotation(back, 90));
		assertEquals(270, utils.calculateImageRotation(front, 0));
		assertEquals(180, utils.calculateImageRotation(front, 90));
		// the tablet fix turns the front camera half round: -90 is 270, not 90
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("settings_key_video_tablet_fix", true).commit();
		// Checked on a new utils object made after the setting is saved.
		assertEquals(270, new VippieCameraUtilsApiL9().calculateImageRotation(front, 180));
		// preview: the back camera as mounted, the front one mirrored
		assertEquals(90, utils.getCameraDisplayOrientation(mActivity, back, 0));
		assertEquals(90, utils.getCameraDisplayOrientation(mActivity, front, 0));
	}

	@Test
	public void theHelperFollowsTheApiLevel() {
		int apiLevel = VersionManager.getApiLevel();
		// The shadowed device has two cameras at the real API level.
		assertEquals(2, VippieCameraFactory.getInstance().getNumberOfCameras());
		try {
			// API_LEVEL is static and the factory a singleton, so the level is set and the
			// singleton cleared for the factory to be rebuilt at level 7; finally puts both back
			// for the other tests.
			ReflectionHelpers.setStaticField(VersionManager.class, "API_LEVEL", 7);
			ReflectionHelpers.setStaticField(VippieCameraFactory.class, "sInstance", null);
			// before API level 9 one camera is assumed and it cannot be switched
			assertEquals(1, VippieCameraFactory.getInstance().getNumberOfCameras());
			assertFalse(VippieCameraFactory.getInstance().isCameraSwitchAvailable());
		} finally {
			ReflectionHelpers.setStaticField(VersionManager.class, "API_LEVEL", apiLevel);
			ReflectionHelpers.setStaticField(VippieCameraFactory.class, "sInstance", null);
		}
	}

	@Test
	public void cameraJobsRunOneAfterAnotherAndStopsJumpTheQueue() throws Exception {
		final StringBuffer order = new StringBuffer();
		final CountDownLatch done = new CountDownLatch(1);
		VippieCameraWorker worker = new VippieCameraWorker();
		worker.postJob(new VippieCameraWorker.VippieCameraJob() {
			public void doJob() {
				order.append("a");
			}
		});
		worker.postJob(new VippieCameraWorker.VippieCameraJob() {
			public void doJob() {
				order.append("b");
				done.countDown();
			}
		});
		// Posted last but at the front, before processing starts, so it runs first and the order
		// is s, a, b.
		worker.postJobAtFront(new VippieCameraWorker.VippieCameraJob() {
			public void doJob() {
				order.append("s");
			}
		});
		worker.startProcessing();
		// Job b is the last to run, so once its latch opens all three jobs have run.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		worker.stopProcessing();
		assertEquals("sab", order.toString());

		// frame buffers are lent in rotation up to the maximum
		FrameBufferQueue queue = new FrameBufferQueue(1, 2, 8);
		// With these arguments the queue lends at most two buffers. A third request gets null
		// until one comes back, and the returned buffer is the one lent next.
		byte[] first = queue.requestBuffer();
		byte[] second = queue.requestBuffer();
		assertNotSame(first, second);
		assertEquals(null, queue.requestBuffer());
		queue.returnBuffer(first);
		assertTrue(first == queue.requestBuffer());
	}
}
