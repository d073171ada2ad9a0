/*
 * Image view that pulses its opacity between full and faint while started; stop removes the
 * animation, and the view draws at full opacity again.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Arrow pointing to an incoming call operation; pulses while started.
 */
public class AnsweringArrow extends ImageView {

	private static final int PULSE_TIME = 800; // ms

	public AnsweringArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		Animation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(PULSE_TIME);
		// REVERSE with INFINITE fades from 1 to 0.2 over 800 ms and then back, so one full pulse
		// takes 1.6 s and repeats until stop.
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		startAnimation(animation);
	}

	public void stop() {
		clearAnimation();
	}
}
