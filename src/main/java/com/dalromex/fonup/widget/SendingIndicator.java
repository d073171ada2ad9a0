/*
 * Text view that cycles its text through one, two and three dots every 400 ms by reposting a
 * Runnable to itself until stopped.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * "Sending" indicator: dots that grow while started.
 */
public class SendingIndicator extends TextView {

	private static final int STEP_TIME = 400; // ms
	private static final String[] STEPS = { ".", "..", "..." };

	private int mStep;

	private final Runnable mNextStep = new Runnable() {
		@Override
		public void run() {
			setText(STEPS[mStep]);
			// The modulo wraps the step: after "..." at step 2 the next step is 0 again.
			mStep = (mStep + 1) % STEPS.length;
			postDelayed(this, STEP_TIME);
		}
	};

	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		// Removing pending runs first keeps a second start from running two loops at once.
		removeCallbacks(mNextStep);
		mStep = 0;
		post(mNextStep);
	}

	public void stop() {
		removeCallbacks(mNextStep);
		setText(null);
	}
}
