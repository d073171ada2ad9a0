/*
 * Stand-in for the phone's cameras (a Robolectric shadow over its own camera, which reports none and
 * sends no frames): a back and a front one, mounted as a phone's are; while one previews it fills a
 * queued buffer with a frame 15 times a second of the phone's clock, on the main thread.
 */
package phone;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * While previewing, hands the next queued buffer to the preview callback every 66 ms (1000/15) on
 * the main looper, whatever frame rate the parameters ask for, unlike a real camera.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			List<byte[]> queued = ReflectionHelpers.getField(PhoneCamera.this, "callbackBuffers");
			if (!queued.isEmpty()) {
				invokePreviewCallback(queued.remove(0));
			}
			mMain.postDelayed(this, 1000 / 15);
		}
	};

	/** The phone's cameras: the back one (id 0) and the front one. */
	public static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = 90;
		addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		addCameraInfo(1, front);
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		mMain.postDelayed(mFrame, 1000 / 15);
	}

	@Implementation
	@Override
	protected void stopPreview() {
		mMain.removeCallbacks(mFrame);
		super.stopPreview();
	}
}
