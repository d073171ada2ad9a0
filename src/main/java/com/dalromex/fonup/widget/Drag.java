/*
 * Drags a view by rewriting its left and top margins from the finger's movement on screen. update
 * must see ACTION_DOWN before any ACTION_MOVE, because the down records the start point and the
 * initial margins; a listener may adjust each new margin before it is applied. The view's layout
 * params must be MarginLayoutParams, or the cast fails.
 */
package com.dalromex.fonup.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a view with the finger by changing its margins.
 */
public class Drag {

	public interface ILayoutParamsChangeListener {
		/**
		 * Called before the new margins are applied; the listener may change them.
		 * 
		 * @param relativeX finger movement since the touch down
		 */
		void onLayoutParamsChange(Drag drag, ViewGroup.MarginLayoutParams lp, int relativeX, int relativeY);
	}

	private final View mView;
	private ILayoutParamsChangeListener mListener;
	private float mDownX;
	private float mDownY;
	private int mStartX;
	private int mStartY;
	private int mInitialLeftMargin;
	private int mInitialTopMargin;

	public Drag(View view) {
		mView = view;
	}

	public void setLayoutParamsChangeListener(ILayoutParamsChangeListener listener) {
		mListener = listener;
	}

	public void update(MotionEvent event) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are screen-based, so the measured distance is not distorted by the
			// view moving under the finger.
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			Rect rect = new Rect();
			mView.getGlobalVisibleRect(rect);
			mStartX = rect.centerX();
			mStartY = rect.centerY();
			mInitialLeftMargin = lp.leftMargin;
			mInitialTopMargin = lp.topMargin;
			break;
		case MotionEvent.ACTION_MOVE:
			int relativeX = (int) (event.getRawX() - mDownX);
			int relativeY = (int) (event.getRawY() - mDownY);
			// Example: a down at raw x 100 with left margin 20 and a move to raw x 130 give
			// relative x 30 and left margin 50.
			lp.leftMargin = mInitialLeftMargin + relativeX;
			lp.topMargin = mInitialTopMargin + relativeY;
			if (mListener != null) {
				mListener.onLayoutParamsChange(this, lp, relativeX, relativeY);
			}
			// Applied after the listener, so any margins the listener changes take effect in the
			// same layout.
			mView.setLayoutParams(lp);
			break;
		default:
			break;
		}
	}

	/**
	 * @return the on-screen center x of the view at the touch down
	 */
	public int getStartX() {
		return mStartX;
	}

	public int getStartY() {
		return mStartY;
	}

	public int getInitialLeftMargin() {
		return mInitialLeftMargin;
	}

	public int getInitialTopMargin() {
		return mInitialTopMargin;
	}

	public View getView() {
		return mView;
	}
}
