/*
 * Intercepts the Back key before the input method consumes it.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Edit text that loses focus when Back closes the keyboard.
 */
public class DefocusableEditText extends EditText {

	public DefocusableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release is handled, so one press clears focus once; returning the super
		// result still lets the keyboard close.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
