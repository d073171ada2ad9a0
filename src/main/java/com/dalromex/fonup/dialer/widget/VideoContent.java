/*
 * Shows a video call: the remote feed fills the view through VideoView, the local camera appears
 * in an inset CameraPreview, and a spinner with text shows while no remote video arrives. A camera
 * is requested and configured from settings at inflation. After that, visibility changes start or
 * stop both video paths through updateViews, and captured frames are handed to the native video
 * engine. VideoView callbacks pass through mHandler, which moves spinner changes to the UI thread.
 * Detaching stops video and returns the camera to the factory.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.camera.IVippieCamera;
import com.dalromex.fonup.util.camera.IVippieCameraListener;
import com.dalromex.fonup.util.camera.VippieCameraCapability;
import com.dalromex.fonup.util.camera.VippieCameraFactory;
import com.dalromex.fonup.util.camera.VippieCameraFactoryException;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Log;
import com.jalvatra.webrtc.VideoEngineWrapperJNI;

/**
 * Renders video call content: the video feed received from the remote side 
 * in a VideoView and the local camera frames in a CameraPreview.
 */
public class VideoContent extends CallingContent {

	private TextView mWaitingForVideoTextView;
	private ProgressBar mWaitingForVideoSpinner;
	private static final int MSG_VIDEO_RECEIVED = 0;
	private static final int MSG_VIDEO_INTERRUPTED = 1;
	
	private VideoView mVideoView;
	private ISipCall mCall;
	/**
	 * Reused bounds of the camera inset, recomputed at each layout.
	 */
	private Rect mPreviewRect = new Rect();
	private CameraPreview mCameraView;
	private LinearLayout mTouchInterceptor;
	private IVippieCamera mVippieCamera;
	private VippieCameraCapability mCameraCapability;
	
	/**
	 * Camera callbacks, attached to the camera only while this view is visible.
	 */
	private IVippieCameraListener mVippieCameraListener = new IVippieCameraListener () {
		
		@Override
		public void onCameraRecordingStopped(IVippieCamera vippieCamera) {
			
		}
		
		@Override
		public void onCameraRecordingStarted(IVippieCamera vippieCamera) {
			// Re-runs this view's layout on the UI thread with its current bounds, so the preview
			// inset is placed once recording has begun.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onLayout(false, getLeft(), getTop(), getRight(), getBottom());
				}
			});
		}
		
		@Override
		public void onCapturedFrame(IVippieCamera vippieCamera, byte[] frame,
				int width, int height, int rotation) {
			// A failure in the native call is logged and dropped, so it never reaches the camera's
			// callback.
			try {
				VideoEngineWrapperJNI.provideCameraFrame(frame, frame.length, width, height, rotation);
			} catch (Exception e) {
				Log.e(e);
			}
			
		}
	};
	
	private VideoViewListener mVideoViewListener = new VideoViewListener(); 
	
	/**
	 * Receives the VideoView notifications as messages: a receipt hides the waiting spinner and an
	 * interruption shows it.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case MSG_VIDEO_RECEIVED:					
					runOnUiThread(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							hideWaitingForVideoSpinner();
						}
					});					
					break;
				case MSG_VIDEO_INTERRUPTED:
					runOnUiThread(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							showWaitingForVideoSpinner();
						}
					});
					
				default: 
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	private class VideoViewListener implements VideoView.IVideoViewListener
	{
		@Override
		public void onIncomingVideoReceived()
		{

			mHandler.sendEmptyMessage(MSG_VIDEO_RECEIVED);
		}

		@Override
		public void onIncomingVideoInterrupted()
		{
			mHandler.sendEmptyMessage(MSG_VIDEO_INTERRUPTED);
		}
		
	}

	public VideoContent(Context context) {
		super(context);
	}

	public VideoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(!isInEditMode()) {
			mVideoView = (VideoView) findViewById(R.id.calling_video_view);
			mVideoView.setListener(mVideoViewListener);
			
			mCameraView = (CameraPreview) findViewById(R.id.calling_camera_view);
			mTouchInterceptor = (LinearLayout) findViewById(R.id.calling_video_touch_interceptor);
			
			mWaitingForVideoSpinner = (ProgressBar) findViewById(R.id.calling_video_waiting_spinner);
			mWaitingForVideoTextView = (TextView) findViewById(R.id.calling_video_waiting_textView);
			
			// camera setting 2 selects the front camera
			boolean useFronCamera = VippieApplication.getSettings().getVideoCamera() == 2;
	        // If requesting the camera fails, mVippieCamera stays null, and the camera steps in
	        // updateViews and switchCamera are skipped.
	        try {
				mVippieCamera = VippieCameraFactory.getInstance().requestCamera(getContext(), useFronCamera);
				Settings settings = VippieApplication.getSettings();
				Settings.VideoSize size = settings.getVideoSize();
				mCameraCapability = new VippieCameraCapability(size.width, size.height, settings.getVideoFPS());
				mVippieCamera.applyBestMatchedCapability(mCameraCapability);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	public void setListener(OnClickListener listener) {
		if(mTouchInterceptor != null) {
			mTouchInterceptor.setOnClickListener(listener);
		}
	}
	
	/**
	 * The remote video takes the full bounds. The inset is offset by r/40 across and b/50 down,
	 * with the preview's measured height as its width and its measured width as its height. For
	 * example, with l=0, r=1080, b=1920 and a 300x400 measured preview, the inset spans 27 to 427
	 * across and 38 to 338 down.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{		
		super.onLayout(changed, l, t, r, b);
		Log.i("VideoContent onLayout()");

		mVideoView.layout(l, t, r, b);

		
		int width = mCameraView.getMeasuredWidth();
		int height = mCameraView.getMeasuredHeight();
		
		mPreviewRect.set(r/40 + l , b/50, r/40 + l + height, b/50 + width);
		mCameraView.layout(mPreviewRect.left, mPreviewRect.top, mPreviewRect.right, mPreviewRect.bottom);
		
		mVideoView.layout(l, t, r, b);
	}
	
	/**
	 * Views are updated before the new visibility is applied, so hiding stops the camera and the
	 * video first.
	 */
	@Override
	public void setVisibility(int visibility) {
		updateViews(visibility == View.VISIBLE);
		super.setVisibility(visibility);

	}

	@Override
	protected int getContentLayout() {
		return R.layout.calling_video_view;
	}

	@Override
	public void setCall(ISipCall call) {
		mCall = call;
	}

	/**
	 * Showing attaches the camera listener and preview surface, starts the remote video, and shows
	 * the spinner until VideoView reports incoming video. Hiding detaches the camera, stops
	 * recording and remote video, and hides all of these views.
	 */
	private void updateViews(boolean visible) {
		if(visible) {
			mCameraView.setZOrderMediaOverlay(true);
			if(mVippieCamera != null) {
				mVippieCamera.setVippieCameraListener(mVippieCameraListener );
				mVippieCamera.setLocalCameraPreview(mCameraView.getHolder());
			
				mCameraView.setVisibility(View.VISIBLE);	
			}
		    mVideoView.start();
		    mVideoView.setVisibility(View.VISIBLE);
		    showWaitingForVideoSpinner();
		}
		else {
			if(mVippieCamera != null) {
				mVippieCamera.setVippieCameraListener(null);
				mVippieCamera.setLocalCameraPreview(null);
				mVippieCamera.stopRecording();
			}
			mCameraView.setVisibility(View.GONE);
			mVideoView.stop();
			mVideoView.setVisibility(View.GONE);
			hideWaitingForVideoSpinner();
		}
	}
	
	void showWaitingForVideoSpinner()
	{		
		mWaitingForVideoSpinner.setVisibility(View.VISIBLE);
		mWaitingForVideoTextView.setVisibility(View.VISIBLE);
	}
	
	void hideWaitingForVideoSpinner()
	{
		mWaitingForVideoSpinner.setVisibility(View.GONE);
		mWaitingForVideoTextView.setVisibility(View.GONE);
	}

	/**
	 * Reapplies the current visibility to the video and camera views.
	 */
	@Override
	public void update() {
		updateViews(getVisibility() == View.VISIBLE);
	}

	/**
	 * Releases the camera through the factory; a release failure is only logged, and the reference
	 * is dropped either way.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCall = null;
		if(mCameraView != null) {
			mCameraView = null;
		}
		if(mVideoView != null) {
			mVideoView.stop();
			mVideoView = null;
		}
		mVideoViewListener = null;
		if(mTouchInterceptor != null) {
			mTouchInterceptor.setOnClickListener(null);
			mTouchInterceptor = null;
		}
		
		mVippieCameraListener = null;
		if(mVippieCamera != null) {
			try {
				VippieCameraFactory.getInstance().releaseCamera(mVippieCamera);
			} catch (VippieCameraFactoryException e) {
				Log.e(e);
			}
			mVippieCamera  = null;
		}
	}

	public void switchCamera() {
		if(mVippieCamera != null) {
			mVippieCamera.switchCamera();
		}
	}
	
	/**
	 * Asks the factory, not the camera currently in use.
	 */
	public boolean isCameraSwitchAvailable() {
		return VippieCameraFactory.getInstance().isCameraSwitchAvailable();
	}
}
