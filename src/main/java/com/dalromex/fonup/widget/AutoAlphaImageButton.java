/*
 * Image button whose opacity follows each setEnabled call.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button drawn half transparent while disabled.
 */
public class AutoAlphaImageButton extends ImageButton {

	public AutoAlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The alpha changes only here, so a button whose enabled state is changed without
		// setEnabled keeps its current opacity.
		setAlpha(enabled ? 1f : 0.5f);
	}
}
