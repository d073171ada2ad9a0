/*
 * Has only the constructor used for inflation from XML, so it is created from a layout. Its
 * surface holder is set up in that constructor.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface showing the local camera preview during a video call.
 */
public class CameraPreview extends SurfaceView {

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The camera pushes its frames into this surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
}
