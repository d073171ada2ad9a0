package com.dalromex.fonup.util.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Default camera utils implementation for android api level 7
 */
class VippieCameraUtilsApiL7 implements IVippieCameraUtils {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VippieCameraInfo openCamera(boolean useFront) {
		// The ids 1 and 2 are what getCameraRotation and isFrontCamera switch on, so they must
		// stay in step with those methods.
		final int FRONT = 2;
		final int CAMERA = 1;

		// Camera.open() without an argument opens the default camera; the front one can only be
		// chosen afterwards through the "camera-id" parameter.
		final Camera camera = Camera.open();
		int cameraId = CAMERA;
		Camera.Parameters p = camera.getParameters();

		if (useFront) {
			boolean forceBackCamera = false;
			try {
				p.set("camera-id", FRONT);
				camera.setParameters(p);
				// The parameters are read back because a device may accept the key without
				// switching; any other value is treated as failure.
				p = camera.getParameters();
				if (p.getInt("camera-id") != FRONT) {
					throw new Exception();
				}
				cameraId = FRONT;
				Log.i("VippieCameraUtilsApiL7: Using front camera!");
			} catch (Exception e) {
				// Any exception, including the one thrown above, falls back to the main camera.
				forceBackCamera = true;
			}

			if (forceBackCamera) {
				p.set("camera-id", CAMERA);
				try {
					camera.setParameters(p);
				} catch (RuntimeException e) {
					// a camera that takes no id is released before the failure goes on
					camera.release();
					throw e;
				}
				cameraId = CAMERA;
				Log.i("VippieCameraUtilsApiL7: Using main camera!");
			}
		} else {
			p.set("camera-id", CAMERA);
			try {
				camera.setParameters(p);
			} catch (RuntimeException e) {
				camera.release();
				throw e;
			}
		}

		// cameraId records the camera actually granted, not the one requested.
		return new VippieCameraInfo(camera, cameraId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean closeCamera(VippieCameraInfo camera) {
		boolean cameraClosed = false;

		// Returns true only when a camera was released. mCamera is left set, so the info must not
		// be used after this call.
		if (null != camera) {
			if (camera.mCamera != null) {
				camera.mCamera.stopPreview();
				camera.mCamera.setErrorCallback(null);
				camera.mCamera.setPreviewCallback(null);
				camera.mCamera.setPreviewCallbackWithBuffer(null);
				camera.mCamera.release();

				cameraClosed = true;
			}
		}

		return cameraClosed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<VippieCameraCapability> getCameraCapabilities(VippieCameraInfo cameraInfo) {

		// Returns null when the camera reports no preview sizes. Otherwise there is one entry per
		// size at the assumed 10 fps, or one entry per size and rate pair. For example, 2 sizes
		// and rates [15, 30] give 4 entries, ordered by size and then by rate.
		ArrayList<VippieCameraCapability> vippieCapabilities = null;

		// read the list of available preview sizes from opened camera
		Camera.Parameters cameraParams = cameraInfo.mCamera.getParameters();
		List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();

		if (null != previewSizes) {
			vippieCapabilities = new ArrayList<VippieCameraCapability>();

			// fixed fps assumption
			int fps = 10;

			for (Camera.Size size : previewSizes) {
				vippieCapabilities.add(new VippieCameraCapability(size.width, size.height, fps));
			}

			// read all supported FPS for each capability
			List<Integer> fpsValues = getSupportedFpsValues(cameraParams);
			// With no reported rates, the entries keep the assumed 10 fps.
			if (null != fpsValues) {
				ArrayList<VippieCameraCapability> vippieCapabilitiesFps = new ArrayList<VippieCameraCapability>();
				for (VippieCameraCapability vippieCapability : vippieCapabilities) {
					for (Integer fpsToCheck : fpsValues) {

						// Create a new VippieCameraCapability with all parameters except FPS, which is set to the fps
						// value
						vippieCapabilitiesFps.add(new VippieCameraCapability(vippieCapability.width,
								vippieCapability.height, fpsToCheck.intValue()));
					}
				}

				// update vippieCapabilities list with fps values
				vippieCapabilities = vippieCapabilitiesFps;

			} // fpsValues if
		} // previewSizes if

		return vippieCapabilities;
	}

	@Override
	public VippieCameraCapability getBestMatchedCapability(VippieCameraInfo camera, VippieCameraCapability cap) {

		// The requested capability is returned unchanged when the camera reports nothing or
		// capaPosition stays -1.
		VippieCameraCapability bestMatchedCapability = cap;
		ArrayList<VippieCameraCapability> supportedCapa = getCameraCapabilities(camera);

		if (null != supportedCapa) {
			int numberOfCapabilities = supportedCapa.size();
			// The running best starts at 0x0 and 0 fps, so its differences start negative and the
			// first entry always qualifies.
			int capaWidth = 0;
			int capaHeight = 0;
			int capaFps = 0;
			int capaPosition = -1;
			for (int idx = 0; idx < numberOfCapabilities; ++idx) {
				VippieCameraCapability capability = supportedCapa.get(idx);
				int diffWidth = capability.width - bestMatchedCapability.width;
				int diffHeight = capability.height - bestMatchedCapability.height;
				int diffFps = capability.maxFPS - bestMatchedCapability.maxFPS;

				int currentbestDiffWith = capaWidth - bestMatchedCapability.width;
				int currentbestDiffHeight = capaHeight - bestMatchedCapability.height;
				int currentbestDiffFps = capaFps - bestMatchedCapability.maxFPS;

				// A height qualifies when it is above the request by no more than the current
				// best's distance. While the current best is below the request, any height not
				// lower than it also qualifies. For a request of 480 with best 360 (diff -120),
				// 600 and 400 qualify and 240 does not.
				if ((((diffHeight >= 0) && (diffHeight <= Math.abs(currentbestDiffHeight))) || ((currentbestDiffHeight < 0) && (diffHeight >= currentbestDiffHeight)))) {
					// Height is appropriate

					if (diffHeight == currentbestDiffHeight) {
						// This is reached only on a height tie; width follows the same rule as
						// height.
						if ((((diffWidth >= 0) && (diffWidth <= Math.abs(currentbestDiffWith))) || ((currentbestDiffWith < 0) && (diffWidth >= currentbestDiffWith)))) {
							// Width is appropriate
							if ((diffWidth == currentbestDiffWith) && (diffHeight == currentbestDiffHeight)) {
								// On an exact size tie, the candidate is replaced only while its
								// rate is below the request. Otherwise only the position moves, to
								// an entry of exactly the requested size at or above the requested
								// rate; the recorded width, height and fps stay as they were.
								if (((diffFps >= 0) && (diffFps <= currentbestDiffFps)) || ((currentbestDiffFps < 0) && (diffFps >= currentbestDiffFps))) {
									if ((currentbestDiffFps != diffFps) && (currentbestDiffFps < 0)) {
										// Current best Fps is not supported and current diffFps is better
										capaWidth = capability.width;
										capaHeight = capability.height;
										capaFps = capability.maxFPS;
										capaPosition = idx;
									} else {
										if ((capability.height == bestMatchedCapability.height) && (capability.width == bestMatchedCapability.width)
												&& capability.maxFPS >= bestMatchedCapability.maxFPS) {
											capaPosition = idx;
										} // if case, capability  with top fps included
									} // update the best match case
								} // if - Case, Fps is appropriate
							} else {
								// Width is better
								capaWidth = capability.width;
								capaHeight = capability.height;
								capaFps = capability.maxFPS;
								capaPosition = idx;
							} // else - Start with Widht
						} // if Case, width is appropriate
					} else {
						// Height is better
						capaWidth = capability.width;
						// Any qualifying height that differs from the current best replaces it,
						// along with its width and fps.
						capaHeight = capability.height;
						capaFps = capability.maxFPS;
						capaPosition = idx;
					} // else, HEight is better
				} // if Case, Height is appropriate
			} // for loop

			if (capaPosition >= 0) {
				bestMatchedCapability = supportedCapa.get(capaPosition);
			}

		}

		return bestMatchedCapability;
	}

	/**
	 * Retrieves list of supported fps values
	 *
	 * @param cameraParams
	 * @return
	 */
	protected List<Integer> getSupportedFpsValues(Camera.Parameters cameraParams) {

		return cameraParams.getSupportedPreviewFrameRates();
	}

	/**
	 * Returns pixel format for specific implementation
	 * 
	 * @return
	 */
	protected int getPixelFormat() {
		// Subclasses override this to choose the preview format used by setupCameraParameters.
		return ImageFormat.NV21;
	}

	@Override
	public VippieCameraInfo setupCameraParameters(VippieCameraInfo camera, VippieCameraCapability cap) {
		Camera.Parameters cameraParams = camera.mCamera.getParameters();

		// set preview format
		cameraParams.setPreviewFormat(getPixelFormat());
		// set preview size
		cameraParams.setPreviewSize(cap.width, cap.height);
		// set preview frame rate
		cameraParams.setPreviewFrameRate(cap.maxFPS);

		// Everything is applied in one setParameters call, which throws if the camera rejects a
		// value, so cap should be one the camera reports.
		camera.mCamera.setParameters(cameraParams);

		return camera;
	}

	@Override
	public VippieCameraCapability getBestMatchedCapability(boolean useFront, VippieCameraCapability capability) {
		VippieCameraCapability cap = null;

		// open the camera temporarily to query its capabilities
		VippieCameraInfo cameraInfo = openCamera(useFront);
		// This opens and releases the camera, so it needs the camera to be free.
		if (null != cameraInfo) {
			cap = getBestMatchedCapability(cameraInfo, capability);
			closeCamera(cameraInfo);
		}

		return cap;
	}

	@Override
	public ArrayList<VippieCameraCapability> getCameraCapabilities(boolean useFront) {
		ArrayList<VippieCameraCapability> capabilities = new ArrayList<VippieCameraCapability>();

		// open the camera temporarily to query its capabilities
		VippieCameraInfo cameraInfo = openCamera(useFront);
		if (null != cameraInfo) {
			// This can still give null when the camera reports no preview sizes.
			capabilities = getCameraCapabilities(cameraInfo);
			closeCamera(cameraInfo);
		}

		return capabilities;
	}

	@Override
	public void setDisplayOrientation(VippieCameraInfo cameraInfo, int degrees) {
		// no-op
	}

	@Override
	public int getCameraRotation(VippieCameraInfo cameraInfo) {
		int rotate;
		// Ids set by openCamera map as follows: main 90, front 270, anything else 0.
		switch (cameraInfo.mCameraId) {
		case 1:
			rotate = 90;
			break;
		case 2:
			rotate = 270;
			break;
		default:
			rotate = 0;
		}

		return rotate;
	}

	@Override
	public int getScreenRotation(Activity activity) {
		return 0;
	}

	@Override
	public int getCameraDisplayOrientation(Activity activity, VippieCameraInfo cameraInfo, int screenRotation) {
		// Adding 360 keeps the result in 0..359. For example, camera 90 with screen 180 gives 270.
		return (getCameraRotation(cameraInfo) - screenRotation + 360) % 360;
	}

	@Override
	public boolean isCameraImageRotationAllowed() {
		return false;
	}

	@Override
	public boolean isCameraSwitchAvailable() {
		return false;
	}

	@Override
	public int calculateImageRotation(VippieCameraInfo cameraInfo, int phoneOrientation) {
		return 0;
	}

	@Override
	public boolean isFrontCamera(VippieCameraInfo camera) {
		return (camera.mCameraId == 2) ? true : false;
	}

	@Override
	public int getNumberOfCameras() {
		return 1;
	}
}
