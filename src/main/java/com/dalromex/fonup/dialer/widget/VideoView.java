/*
 * Draws incoming video frames from the native video engine onto this surface, rotated to match
 * device orientation and scaled to fit, and tells a listener when incoming video arrives or stops.
 * Surface callbacks drive the lifecycle: surfaceCreated blanks the surface and initRenderer
 * registers a frame listener with the engine, while surfaceDestroyed or detaching calls stop,
 * which unregisters it. Each frame goes through renderVideoFrame, which updates the interruption
 * state, reallocates the bitmap on a size change and draws under mMonitor. mMonitor is the lock
 * shared with setDimentions and setRotation, which change size, rotation and scale. An orientation
 * sensor listener snaps the device angle and feeds setRotation.
 */
package com.dalromex.fonup.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalromex.fonup.util.camera.VippieCameraFactory;
import com.jalvatra.util.Log;
import com.jalvatra.webrtc.VideoEngineWrapperJNI;

import java.nio.ByteBuffer;

/**
 * The video view.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Interface for exchanging notifications between application and video view.
     */
    public interface IVideoViewListener {

        /**
         * Called on incoming video received.
         */
        public void onIncomingVideoReceived();

        /**
         * Called on incoming video interrupted.
         */
        public void onIncomingVideoInterrupted();

    }

    /**
     * Gap between frames, in ms, after which incoming video counts as interrupted.
     */
    private static final long VIDEO_INTERRUPTED_TIME_TRIGGER = 5 * 1000;

    /**
     * Outlined with mPaint over each frame when non-null; release() sets it to null.
     */
    private Rect mFrameRect;

    // paint for the calibration rect
    private Paint mPaint;

    // surface
    private SurfaceHolder mSurfaceHolder;

    // image buffer for drawing
    private Bitmap mBitmap;

    // window resolution
    private int mWidth;
    /**
     * Surface size in pixels from surfaceChanged; the frame is centred at half of these values.
     */
    private int mHeight;

    // image buffer resolution
    private int mBitmapW;
    /**
     * Size of the last frame received; release() zeroes it, so the first frame after a restart
     * reallocates mBitmap.
     */
    private int mBitmapH;

    // resolution scale
    private float scale = 1;
    /**
     * When hasScale is false, the next frame recomputes scale, e.g. after initRenderer or a change
     * in frame size.
     */
    private boolean hasScale;

    // rotation
    private int mRot;
    /**
     * mRot is the canvas rotation in degrees, kept in (-360, 0] by setRotation; mDefaultRot is the
     * display rotation in degrees.
     */
    private int mDefaultRot;
    /**
     * Last snapped device orientation (0, 90 or 270), compared against each sensor reading.
     */
    private int mOrientation = 0;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Set by stop() and cleared by initRenderer(); while it is set, renderVideoFrame drops frames
     * at once.
     */
    private boolean mStopped;

    private IVideoViewListener mListener;

    /**
     * When true, the next frame fires onIncomingVideoReceived; start() sets it, and so does every
     * reported interruption.
     */
    private boolean isFirstRun = false;

    /**
     * Wall-clock time of the last frame; its start value of 0 makes the very first frame look like
     * a gap.
     */
    private long mLastFrameTime = 0;

    /**
     * Keeps size, rotation and scale from changing while a frame is transformed, and makes stop()
     * wait for a frame being drawn.
     */
    private final Object mMonitor = new Object();

    // Reports the video interrupted when no frame follows within the trigger; each frame re-arms it.
    private final Runnable mInterruptionCheck = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onIncomingVideoInterrupted();
            }
            // Re-arms the received notification, so the next frame reports that video is back.
            isFirstRun = true;
        }
    };

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        getHolder().addCallback(this);
        // Sensor degrees are snapped: e.g. 80 gives 90, 270 gives 270, 10 or 350 gives 0, and 180
        // lies in no band, so it keeps the previous value.
        mOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int newOrientation = mOrientation;
                // Negative readings mean the orientation is unknown, e.g. a device lying flat, and
                // are ignored.
                if (orientation >= 0) {
                    // snap device orientation (degrees) to 0, 90 or 270
                    if (orientation <= 345 && orientation >= 15) {
                        if (orientation > 75 && orientation < 105) {
                            newOrientation = 90;
                        } else if (orientation > 255 && orientation < 285) {
                            newOrientation = 270;
                        }
                    } else {
                        newOrientation = 0;
                    }
                    // setRotation runs only on a real change, so the transform is not recomputed
                    // on every sensor event.
                    if (newOrientation != mOrientation) {
                        mOrientation = newOrientation;
                        VideoView.this.setRotation(mOrientation);
                    }
                }
            };
        };
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored first because drawBackground reads the field.
        mSurfaceHolder = holder;
        drawBackground();
        // The engine's frame listener is registered only once a surface exists, so
        // renderVideoFrame has a holder to lock.
        initRenderer();
    }

    private void drawBackground() {
        if (mSurfaceHolder != null) {
            SurfaceHolder lSurfaceHolder = mSurfaceHolder;
            // Fills the whole surface black so no stale content shows before frames arrive.
            Canvas canvas = mSurfaceHolder.lockCanvas(null);
            if (canvas != null) {
                canvas.drawRGB(0, 0, 0);
                canvas.save();
                lSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        setDimentions(width, height);
        drawBackground();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After stop, frames return early and never lock the destroyed surface.
        stop();
    }

    public void stop() {

        // Holding the monitor makes stop wait for any frame that is inside its drawing block.
        synchronized (mMonitor) {
            mStopped = true;
            removeCallbacks(mInterruptionCheck);
            release();
        }
    }

    private void release() {

        mBitmapW = 0;
        mBitmapH = 0;
        mBitmap = null;
        mFrameRect = null;
        mSurfaceHolder = null;
        mPaint = null;
        mBitmap = null;
        // Kept for initRenderer to enable again; onDetachedFromWindow drops it.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        // Unregisters from the engine so no further frames are delivered.
        VideoEngineWrapperJNI.setVideoRenderListener(null);
    }

    public void initRenderer() {
        // The default rotation is read first, because setRotation subtracts it.
        detectDefaultRotation();
        // Resets the canvas to the display default: rotation 0 gives mRot = -mDefaultRot.
        setRotation(0);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);

        mStopped = false;
        // Forces the first frame to recompute scale for the current sizes.
        hasScale = false;
        if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        VideoEngineWrapperJNI.setVideoRenderListener(new VideoEngineWrapperJNI.IncomingVideoFrameListener() {
            @Override
            public void renderFrame(ByteBuffer frame, int width, int height) {
                renderVideoFrame(new RGBVideoFrame(frame, width, height));
            }

        });
    }

    public void setDimentions(int w, int h) {
        synchronized (mMonitor) {
            mWidth = w;
            mHeight = h;
            calculateScale();
        }
    }

    public void setRotation(int rot) {
       synchronized (mMonitor) {
           // Java's % keeps the sign, so for inputs from 0 to 270 the result lies in (-360, 0];
           // e.g. rot 90 with default 90 gives -180, and rot 270 with default 90 gives 0.
           mRot = (-rot - mDefaultRot) % 360;
           Log.d("VideoView: new rotation: " + rot + " calculated rotation: " + mRot);
           calculateScale();
       }
    }

    /**
     * Fits the whole frame inside the surface, keeping its aspect ratio: it matches the width
     * first and falls back to the height if the scaled frame is too tall.
     */
    private void calculateScale() {
        // At 90 or 270 degrees the frame lies sideways, so the surface sides swap. E.g. on a
        // 1080x1920 surface with a 640x480 frame and mRot -90, width 1920 gives scale 3, but the
        // height of 1440 exceeds 1080, so scale becomes 1080/480 = 2.25.
        boolean normalRot = mRot % 180 == 0;
        int width = normalRot ? mWidth : mHeight;
        int height = normalRot ? mHeight : mWidth;

        scale = width * 1.0f / (mBitmapW);

        int resizedBitmapHeight = (int) (scale * mBitmapH);
        int diff = height - resizedBitmapHeight;

        if (diff < 0) {
           scale = height * 1.0f / (mBitmapH);
        }

        hasScale = true;
    }

    private void detectDefaultRotation() {
        // The view's context must be an Activity, since it is cast for the screen rotation query.
        int screenRot = VippieCameraFactory.getInstance().getScreenRotation((Activity) getContext());
        switch (screenRot) {
        case Surface.ROTATION_0 :
             mDefaultRot = 0;
             break;
        case Surface.ROTATION_90 :
            mDefaultRot = 90;
            break;
        case Surface.ROTATION_180 :
            mDefaultRot = 180;
            break;
        case Surface.ROTATION_270 :
            mDefaultRot = 270;
            break;
        default :
            mDefaultRot = 0;
            break;
        }
        Log.d("VideoView: default rotation: " + mDefaultRot);
    }

    private class RGBVideoFrame {
        ByteBuffer mRGB;
        int mWidth;
        int mHeight;

        public RGBVideoFrame(ByteBuffer rgb, int width, int height) {
            mRGB = rgb;
            mWidth = width;
            mHeight = height;
        }
    }

    public void renderVideoFrame(RGBVideoFrame buf) {
        if (mStopped) return;

        // On the first frame after start() both tests fire, because mLastFrameTime is 0: received
        // is reported, then interrupted, and isFirstRun is set again, so the next frame reports
        // received once more.
        if (isFirstRun) {
            isFirstRun = false;

            if (mListener != null) {
                mListener.onIncomingVideoReceived();
            }
        }

        long currTime = System.currentTimeMillis();
        if (currTime - mLastFrameTime > VIDEO_INTERRUPTED_TIME_TRIGGER) {
            if (mListener != null) {
                mListener.onIncomingVideoInterrupted(); // video interrupted
            }

            isFirstRun = true; // for correct onIncomingVideoReceived event
            mLastFrameTime = currTime;
        } else {
            mLastFrameTime = currTime;
        }
        // Each frame pushes the interruption check 5 s ahead, so it fires only after 5 s without
        // frames.
        removeCallbacks(mInterruptionCheck);
        postDelayed(mInterruptionCheck, VIDEO_INTERRUPTED_TIME_TRIGGER);

        // The holder is kept, so a canvas locked here is posted even when stop() clears the field.
        SurfaceHolder lSurfaceHolder = mSurfaceHolder;
        Canvas canvas = null;
        try {

            // A new frame size reallocates the bitmap and forces the scale to be recomputed.
            if (mBitmapW != buf.mWidth || mBitmapH != buf.mHeight) {
                mBitmapW = buf.mWidth;
                mBitmapH = buf.mHeight;
                // RGB_565 uses 2 bytes per pixel, so each frame buffer must hold at least
                // width*height*2 bytes for copyPixelsFromBuffer.
                mBitmap = Bitmap.createBitmap(mBitmapW, mBitmapH, Bitmap.Config.RGB_565);

                hasScale = false;
            }

            if (!hasScale) {
                calculateScale();
            }

            // paint frame
            canvas = lSurfaceHolder.lockCanvas(null);

            // Without a canvas there is nothing to post, and finally skips the unlock.
            if (canvas == null) return;

            synchronized (mMonitor) {

                canvas.drawRGB(0, 0, 0);

                canvas.save();

                // transform canvas
                // center
                canvas.translate(mWidth / 2, mHeight / 2);

                // rotate
                if (mRot != 0) {
                    // Rotating after moving the origin to the surface centre turns the frame about
                    // that centre.
                    canvas.rotate(mRot, 0f, 0f);
                }

                // scale
                canvas.scale(scale, scale);

                // draw image
                buf.mRGB.rewind();

                // Buffers with a backing array are copied straight in; others, e.g. direct
                // buffers, go through a heap buffer of the same capacity.
                if (buf.mRGB.hasArray()) {
                    mBitmap.copyPixelsFromBuffer(buf.mRGB);
                } else {
                    ByteBuffer intermidiateBuffer = ByteBuffer.allocate(buf.mRGB.capacity());
                    if (intermidiateBuffer.hasArray()) {
                        buf.mRGB.get(intermidiateBuffer.array());
                        mBitmap.copyPixelsFromBuffer(intermidiateBuffer);
                    }
                }

                // Offsetting by half the frame size centres it on the transformed origin; e.g. a
                // 640x480 frame is drawn from (-320, -240).
                canvas.drawBitmap(mBitmap, -mBitmapW / 2, -mBitmapH / 2, null);
                canvas.restore();

                // calibration rect
                if (mFrameRect != null) {
                    canvas.drawRect(mFrameRect, mPaint);
                }
            }

        } catch (Exception e) {
            // Any drawing error drops just this frame; finally still posts a canvas that was
            // locked.
            Log.e(e);
        } finally {
            // rendering
            if (lSurfaceHolder != null && canvas != null) {
                // Posting releases the surface lock taken by lockCanvas; it is needed even after a
                // failed draw.
                lSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        // stop runs first, so the engine stops delivering frames before the view detaches.
        stop();
        super.onDetachedFromWindow();

        getHolder().removeCallback(this);
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            // Clearing the field keeps a later initRenderer from enabling it again.
            mOrientationEventListener = null;
        }
        mBitmap = null;
        mListener = null;
    }

    /**
     * Start watching video interruption.
     */
    public void start() {
        isFirstRun = true;
    }

    /**
     * Sets the listener for incoming video events.
     */
    public void setListener(IVideoViewListener listener) {
        mListener = listener;
    }
}
