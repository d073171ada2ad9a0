/*
 * Common base for the app's screens, giving inner classes a context and a way to hide the soft
 * keyboard.
 */
package com.dalromex.fonup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the app's screens.
 */
public class VippieActivity extends Activity {

	/**
	 * Returns the activity itself, so anonymous listeners can reach it as a context.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * Hides the soft keyboard of the focused view, or of the window when nothing has focus.
	 */
	protected void hideKeyboard() {
		// Without a focused view the decor view's token is used, so the keyboard is still hidden
		// for the whole window.
		View view = getCurrentFocus();
		if (view == null) {
			view = getWindow().getDecorView();
		}
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
