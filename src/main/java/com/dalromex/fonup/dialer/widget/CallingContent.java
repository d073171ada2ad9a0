/*
 * FrameLayout base for parts of the calling screen. Every constructor inflates the subclass's
 * layout into the view itself. Subclasses receive a call through setCall and redraw in update.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jalvatra.sip.ISipCall;

/**
 * Part of the calling screen that inflates its own layout (getContentLayout) into itself.
 */
public abstract class CallingContent extends FrameLayout {

	public CallingContent(Context context) {
		super(context);
		// getContentLayout is called from the superclass constructor, before the subclass's fields
		// are initialized. It must therefore return a constant resource id and not read instance
		// fields.
		LayoutInflater.from(context).inflate(getContentLayout(), this);
	}

	public CallingContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(getContentLayout(), this);
	}

	public CallingContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(getContentLayout(), this);
	}

	protected abstract int getContentLayout();

	public abstract void setCall(ISipCall call);

	public abstract void update();

	/**
	 * Always posted to the UI thread, also when called there.
	 */
	protected void runOnUiThread(Runnable action) {
		post(action);
	}
}
