/*
 * Drives one Android camera for video capture and feeds its preview frames to the native video
 * engine. Camera work runs as jobs on a VippieCameraWorker. The open job reads the screen
 * rotation, starts an orientation listener and opens the camera. startRecording sets parameters,
 * buffers and the preview callback, while stop, switch and release are posted through
 * postJobAtFront. mLock guards the started flag, listener and surface holder shared with caller
 * threads. applyBestMatchedCapability must run before recording starts, because the requested
 * capability sizes the buffers.
 */
package com.dalromex.fonup.util.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalvatra.util.Log;
import com.jalvatra.webrtc.VideoEngineWrapperJNI;

public class VippieCamera implements IVippieCamera {

	/**
	 * Delivers a frame to the listener on the worker, then recycles its buffer. A frame older than
	 * MAX_FRAME_DELAY ms when the job runs is not delivered, and its array goes back to the pool,
	 * which supplies one to hand back to the camera.
	 */
	private class DeliverFrameJob implements VippieCameraWorker.VippieCameraJob {
		byte[] buffer;
		long timestamp;
		int width;
		int height;
		int orientation;

		DeliverFrameJob(byte[] frame, int width, int height, int orientation, long timestamp) {
			this.buffer = frame;
			this.timestamp = timestamp;
			this.width = width;
			this.height = height;
			this.orientation = orientation;
		}

		@Override
		public void doJob() {
			long currTime = System.currentTimeMillis();
			// Example: a frame stamped 1000 that runs at 1350 is 350 ms old, which is not below
			// 300, so it is skipped but its buffer is still recycled.
			if ((currTime - timestamp) < VippieCamera.MAX_FRAME_DELAY) {
				synchronized (mLock) {
					if (mVippieCameraListener != null && mStarted) {
						mVippieCameraListener.onCapturedFrame(VippieCamera.this, buffer, width, height, orientation);
					}
				}
			}
			if (mFrameBufferQueue != null) {
				mFrameBufferQueue.returnBuffer(buffer);
				buffer = mFrameBufferQueue.requestBuffer();
				if (buffer != null && mVippieCameraInfo != null) {// buffer can
																	// be null
																	// during
																	// camera
																	// switching
					mVippieCameraInfo.mCamera.addCallbackBuffer(buffer);
					buffer = null;
				}
			}
		}
	}

	private static final int START_BUFFERS_COUNT = 5;
	private static final int MAX_BUFFERS_COUNT = 10;
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis.
	 */
	private static final int MAX_FRAME_DELAY = 300;
	/**
	 * Rotation from "natural" screen orientation expressed in degrees
	 */
	private int mDefaultRotation = 0;
	private int mDefaultCameraRotation = 0;
	/**
	 * Rotation sent with each frame to the native engine; it is recalculated whenever the bucketed
	 * device orientation changes.
	 */
	private int mCameraRotation = 0;
	/**
	 * Last bucketed device orientation: 0, 90 or 270 degrees.
	 */
	private int mOrientation = 0;
	/**
	 * Implementation specific camera information
	 */
	protected VippieCameraInfo mVippieCameraInfo;
	/**
	 * Flags indicating current state of capture, makes sense only to application
	 * top callers
	 */
	private boolean mStarted;
	/**
	 * Callbacks
	 */
	private IVippieCameraListener mVippieCameraListener;
	/**
	 * Preview surface
	 */
	private SurfaceHolder mSurfaceHolder;
	/**
	 * {@link android.app.Activity}
	 */
	protected Context mContext;
	/**
	 * Guards mStarted, the listener and the surface holder between worker jobs and caller threads.
	 */
	private final Object mLock;
	private boolean isFrontCameraRequested;
	private VippieCameraCapability mRequestedCameraCapability;
	private IVippieCameraUtils mVippieCameraUtils;
	private OrientationEventListener mOrientationEventListener;
	private FrameBufferQueue mFrameBufferQueue;
	private int mBufferSize;
	private VippieCameraWorker mWorker;

	/**
	 * The camera is opened by the job that open queues, so it may not be open yet when the
	 * constructor returns.
	 */
	protected VippieCamera(Context context, boolean useFrontCamera, IVippieCameraUtils vippieCameraUtils) {
		mContext = context;
		mLock = new Object();
		mVippieCameraUtils = vippieCameraUtils;
		isFrontCameraRequested = useFrontCamera;
		open();
	}

	protected void open() {

		mWorker = new VippieCameraWorker();
		mWorker.startProcessing();

		mWorker.postJob(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				mDefaultRotation = detectDefaultScreenRotation();
				// Counter-rotates the screen rotation; the modulo turns 360 into 0, so a rotation
				// of 0 gives 0 and 90 gives 270.
				mCameraRotation = (360 - mDefaultRotation) % 360;

				mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
					@Override
					public void onOrientationChanged(int orientation) {
						int newOrientation = mOrientation;
						// An unknown orientation arrives as a negative value and is ignored.
						// Angles within 15 degrees of 0, 90 or 270 select that bucket, and any
						// other angle, including those near 180, keeps the previous one. For
						// example, 80 gives 90, while 50 changes nothing.
						if (orientation >= 0) {
							if (orientation > 345 || orientation < 15) {
								newOrientation = 0;
							} else if (orientation > 75 && orientation < 105) {
								newOrientation = 90;
							} else if (orientation > 255 && orientation < 285) {
								newOrientation = 270;
							}

							if (newOrientation != mOrientation) {
								mOrientation = newOrientation;
								mCameraRotation = mVippieCameraUtils.calculateImageRotation(mVippieCameraInfo, mOrientation);
							}
						}
					}
				};

				// When the device cannot detect orientation, tracking stays off and mOrientation
				// stays 0.
				if (mOrientationEventListener.canDetectOrientation()) {
					mOrientationEventListener.enable();
				}
				mVippieCameraInfo = mVippieCameraUtils.openCamera(isFrontCameraRequested);
			}

		});
	}

	protected void release() {
		Log.i("CameraManager.close()");
		// The job stops recording, closes the camera, then stops the worker itself and drops the
		// listener.
		mWorker.postJobAtFront(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				handleStopRecording();
				if (mOrientationEventListener != null) {
					mOrientationEventListener.disable();
					mOrientationEventListener = null;
				}
				if (mVippieCameraInfo != null) {
					mVippieCameraUtils.closeCamera(mVippieCameraInfo);
					mVippieCameraInfo = null;
				}
				if (mWorker != null) {
					mWorker.stopProcessing();
					mWorker = null;
				}
				if (mFrameBufferQueue != null) {
					mFrameBufferQueue.clear();
					mFrameBufferQueue = null;
				}
				mVippieCameraListener = null;
			}
		});
	}

	private int detectDefaultScreenRotation() {
		// Casts the context, so the camera must be created with an Activity. Surface rotation
		// constants map to degrees, and any unknown value maps to 0.
		int rotation = mVippieCameraUtils.getScreenRotation((Activity) mContext);
		switch (rotation) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 90;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 270;
				break;
			default:
				rotation = 0;
				break;
		}
		return rotation;
	}

	/**
	 * Frames carry no rotation when the utils report that image rotation is not allowed.
	 */
	private synchronized int getCameraOrientation() {
		return mVippieCameraUtils.isCameraImageRotationAllowed() ? mCameraRotation : 0;
	}

	@Override
	public void setLocalCameraPreview(SurfaceHolder surfaceHolder) {
		synchronized (mLock) {
			// Registering this object as the holder callback means surfaceChanged starts recording
			// and surfaceDestroyed stops it; a null holder detaches the current one.
			if (surfaceHolder != null) { // set new preview view
				mSurfaceHolder = surfaceHolder;
				mSurfaceHolder.addCallback(this);
			} else if (mSurfaceHolder != null) { // release preview view surface
				mSurfaceHolder.removeCallback(this);
				mSurfaceHolder = null;
			}
		}
	}

	@Override
	public void setVippieCameraListener(IVippieCameraListener listener) {
		synchronized (mLock) {
			mVippieCameraListener = listener;
		}
	}

	private void handleStartRecording(SurfaceHolder surfaceHolder) {
		synchronized (mLock) {
			// Does nothing if recording has already started. Parameters are set first, then the
			// display orientation from the default screen rotation, then the frame rotation for
			// the current device orientation.
			if (!mStarted) {
				try {
					mVippieCameraUtils.setupCameraParameters(mVippieCameraInfo, mRequestedCameraCapability);

					mDefaultCameraRotation = mVippieCameraUtils.getCameraDisplayOrientation((Activity) mContext, mVippieCameraInfo, mDefaultRotation);
					mCameraRotation = mVippieCameraUtils.calculateImageRotation(mVippieCameraInfo, mOrientation);
					mVippieCameraUtils.setDisplayOrientation(mVippieCameraInfo, mDefaultCameraRotation);

					if (mVippieCameraListener != null) {
						mVippieCameraListener.onCameraRecordingStarted(VippieCamera.this);
					}

					// setup buffers for camera
					mBufferSize = mRequestedCameraCapability.width * mRequestedCameraCapability.height * 12 / 8;
					// The buffer size uses 12 bits per pixel, so 640x480 gives 307200*12/8 =
					// 460800 bytes. The pool is created here, but the camera gets three separate
					// arrays below.
					mFrameBufferQueue = new FrameBufferQueue(START_BUFFERS_COUNT, MAX_BUFFERS_COUNT, mBufferSize);

					mVippieCameraInfo.mCamera.addCallbackBuffer(new byte[mBufferSize]);
					mVippieCameraInfo.mCamera.addCallbackBuffer(new byte[mBufferSize]);
					mVippieCameraInfo.mCamera.addCallbackBuffer(new byte[mBufferSize]);

					mVippieCameraInfo.mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							// A frame reaches the native engine only while recording is started,
							// but its array is always handed back so the camera keeps a buffer to
							// fill.
							if (mStarted) {
								try {
									VideoEngineWrapperJNI.provideCameraFrame(data, data.length, VippieCamera.this.mRequestedCameraCapability.width,
											VippieCamera.this.mRequestedCameraCapability.height, getCameraOrientation());
								} catch (Exception e) {
									Log.e(e);
								}
							}
							mVippieCameraInfo.mCamera.addCallbackBuffer(data);
						}
					});

					mVippieCameraInfo.mCamera.setPreviewDisplay(surfaceHolder);

					mVippieCameraInfo.mCamera.startPreview();
					// Set only after startPreview succeeds; if an exception is thrown, the flag
					// stays false.
					mStarted = true;

				} catch (Exception e) {
					Log.e(e);
					if (mVippieCameraInfo.mCamera != null) {
						handleStopRecording();
					}
				}
			}
		}
	}

	private void handleStopRecording() {

		synchronized (mLock) {
			if (mStarted) {
				// Cleared first, so the preview callback and delivery jobs stop forwarding frames.
				mStarted = false;
				if (mVippieCameraInfo != null && mVippieCameraInfo.mCamera != null) {
					mVippieCameraInfo.mCamera.stopPreview();
					mVippieCameraInfo.mCamera.setErrorCallback(null);
					mVippieCameraInfo.mCamera.setPreviewCallback(null);
					mVippieCameraInfo.mCamera.setPreviewCallbackWithBuffer(null);
				}
				mWorker.clearQueue();
				if (mFrameBufferQueue != null) {
					mFrameBufferQueue.clear();
					mFrameBufferQueue = null;
				}
				if (mVippieCameraListener != null) {
					mVippieCameraListener.onCameraRecordingStopped(VippieCamera.this);
				}
			}
		}
	}

	@Override
	public void startRecording(final SurfaceHolder surfaceHolder) {
		mWorker.postJob(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				handleStartRecording(surfaceHolder);
			}
		});
	}

	@Override
	public void stopRecording() {
		mWorker.postJobAtFront(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				handleStopRecording();
			}
		});
	}

	public boolean isRecording() {
		synchronized (mLock) {
			return mStarted;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceHolder = holder;
		// Starts recording only when it is not already running, so later size changes keep the
		// running preview.
		if (!isRecording()) {
			startRecording(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		stopRecording();
	}

	@Override
	public void applyBestMatchedCapability(final VippieCameraCapability capability) {
		mWorker.postJob(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				// Resolved on the worker against the camera info set by the open job; the result
				// sizes the buffers in handleStartRecording.
				mRequestedCameraCapability = mVippieCameraUtils.getBestMatchedCapability(mVippieCameraInfo, capability);
			}
		});
	}

	@Override
	public boolean isFrontCamera() {
		// Reads mVippieCameraInfo on the caller's thread, so the answer depends on whether the
		// open or switch job has already run.
		return mVippieCameraUtils.isFrontCamera(mVippieCameraInfo);
	}

	@Override
	public void switchCamera() {
		mWorker.postJobAtFront(new VippieCameraWorker.VippieCameraJob() {
			@Override
			public void doJob() {
				// Stops recording, closes the camera, flips the requested side, reopens and
				// restarts on the last surface holder; mRequestedCameraCapability carries over
				// from the previous camera.
				handleStopRecording();
				mVippieCameraUtils.closeCamera(mVippieCameraInfo);
				isFrontCameraRequested = !isFrontCameraRequested;
				mVippieCameraInfo = mVippieCameraUtils.openCamera(isFrontCameraRequested);
				handleStartRecording(mSurfaceHolder);
			}

		});
	}
}
