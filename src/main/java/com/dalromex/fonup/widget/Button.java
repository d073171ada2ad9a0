/*
 * Button that turns touch events into press, release and cancel hooks and routes long clicks
 * through a hook, with vibration and sound on press. Subclasses override the action methods and
 * getSoundPool. Both flags start false, so nothing plays until the setters enable it.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

/**
 * Button reporting press, release, cancel and long click to overridable actions, with optional
 * vibration and key sound on press.
 */
public class Button extends android.widget.Button {

	private static final int VIBRATION_TIME = 30; // ms

	private boolean mVibrationEnabled;
	private boolean mSoundEnabled;

	public Button(Context context) {
		super(context);
		// Long clicks are enabled in every constructor so that performLongClick, and with it
		// actionLongClick, can fire.
		setLongClickable(true);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLongClickable(true);
	}

	public void setVibrationEnabled(boolean enabled) {
		mVibrationEnabled = enabled;
	}

	public void setSoundEnabled(boolean enabled) {
		mSoundEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionDown();
			break;
		case MotionEvent.ACTION_UP:
			actionUp();
			break;
		case MotionEvent.ACTION_CANCEL:
			actionCancel();
			break;
		default:
			break;
		}
		// The hooks only observe; the super result still decides whether the event is consumed, so
		// normal press and click handling is kept.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick() {
		// A true from actionLongClick skips the super call, so any OnLongClickListener is not
		// called.
		return actionLongClick() || super.performLongClick();
	}

	/**
	 * Press: vibration and key sound, when enabled. The sound is the first sample of
	 * {@link #getSoundPool()}, or the system click without a pool.
	 */
	public void actionDown() {
		vibrate();
		if (mSoundEnabled) {
			SoundPool soundPool = getSoundPool();
			if (soundPool != null) {
				// Arguments: full volume on both channels, priority 0, no loop, normal rate.
				soundPool.play(1, 1f, 1f, 0, 0, 1f);
			} else {
				playSoundEffect(SoundEffectConstants.CLICK);
			}
		}
	}

	public void actionUp() {
	}

	public void actionCancel() {
	}

	/**
	 * @return true when the long click is consumed
	 */
	public boolean actionLongClick() {
		return false;
	}

	public SoundPool getSoundPool() {
		return null;
	}

	protected void vibrate() {
		if (mVibrationEnabled) {
			((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_TIME);
		}
	}
}
