/*
 * Wraps a PopupWindow that sizes to its content, takes touches and focus, and also reacts to
 * outside touches. Subclasses supply the content, and showLikeQuickAction places the content
 * beside the anchor from its measured size.
 */
package com.dalromex.fonup.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Pop-up shown next to an anchor view. Subclasses set the content in {@link #onCreate()}.
 */
public abstract class BetterPopupWindow {

	protected final View mAnchor;
	private final PopupWindow mWindow;
	private View mRoot;

	public BetterPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		// onCreate runs before the subclass constructor body and its field initializers, so it
		// must not rely on subclass fields set there.
		onCreate();
	}

	/**
	 * Sets the content; called once from the constructor.
	 */
	protected abstract void onCreate();

	public void setContentView(View root) {
		mRoot = root;
		mWindow.setContentView(root);
	}

	public void setAnimationStyle(int animationStyle) {
		mWindow.setAnimationStyle(animationStyle);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * Shows the pop-up above the anchor, its right edge at the anchor's right edge, or below the
	 * anchor when there is no room above; moved by the offsets.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// The root is measured unconstrained because it is not laid out yet; setContentView must
		// have been called first, or mRoot is null here.
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Example: an anchor at screen x 300 that is 100 wide, with content 250 wide and no
		// offset, gives x 150; content 450 wide gives -50, which is clamped to 0 below.
		int x = location[0] + mAnchor.getWidth() - mRoot.getMeasuredWidth() + xOffset;
		int y = location[1] - mRoot.getMeasuredHeight() + yOffset;
		// A negative y means the content would start above the top of the screen.
		if (y < 0) {
			y = location[1] + mAnchor.getHeight() - yOffset;
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, Math.max(x, 0), y);
	}
}
