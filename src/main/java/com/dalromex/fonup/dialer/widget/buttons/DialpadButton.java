/*
 * Dial pad key that types into the associated text view and, when it has several characters,
 * cycles through them while held. A press appends the first character; if more exist, a message on
 * mHandler fires every 600 ms, replaces the last character with the next one, wrapping round, and
 * vibrates. Release or cancel removes the pending message, leaving the current character in place.
 * setCharacters must be called before the first press.
 */
package com.dalromex.fonup.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalromex.fonup.VippieApplication;

/**
 * Dial pad button.
 */
public class DialpadButton extends TextEditButton {

    /**
     * The same code both schedules and cancels the cycling message.
     */
    private static final int MSG_WHAT_UPDATE_CHARACTER = 1;
    private static final int CHARACTER_CHANGE_PERIOD = 600; // ms

    private int mCharacterNumber;
    private String[] mCharacters;
    private SoundPool mSoundPool;
    private Context context;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_WHAT_UPDATE_CHARACTER:
                // Removes the character shown before, so each press leaves exactly one character
                // in the text.
                backspace();
                // E.g. with {"2","a","b","c"}: after 600 ms the text shows a, after 1200 ms b,
                // after 1800 ms c, and after 2400 ms it wraps back to 2.
                if (++mCharacterNumber >= mCharacters.length) {
                    mCharacterNumber = 0;
                }
                appendText(mCharacters[mCharacterNumber]);
                vibrate();
                // Each message schedules the next one, so cycling goes on until actionUp or
                // actionCancel removes it.
                updateDeleyed();
                break;
            default:
                break;
            }
        };
    };

    public DialpadButton(Context context) {
        super(context);
        this.context = context;
    }

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void updateDeleyed() {
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_CHARACTER, CHARACTER_CHANGE_PERIOD);
    }

    /**
     * Sets the characters cycled through by this dial pad button.
     * @param characters
     */
    public void setCharacters(String[] characters) {
        mCharacters = characters;
    }

    @Override
    public void actionDown() {
        super.actionDown();
        mCharacterNumber = 0;
        appendText(mCharacters[mCharacterNumber]);

        // A key with a single character never schedules cycling.
        if (mCharacters.length > 1) {
            updateDeleyed();
        }
    }

    @Override
    public void actionUp() {
        super.actionUp();
        mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
    }

    @Override
    public void actionCancel() {
        super.actionCancel();
        mHandler.removeMessages(MSG_WHAT_UPDATE_CHARACTER);
    }

    @Override
    public boolean actionLongClick() {
        return super.actionLongClick();
    }

    @Override
    public SoundPool getSoundPool() {
        return mSoundPool;
    }

    public void setSoundPool(SoundPool pool) {
        mSoundPool = pool;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSoundPool = null;
    }

    private static Typeface mTypeFace = null;

    /**
     * Loads the typeface from assets on first use and caches it in a static field shared by all
     * callers.
     */
    public static void setVippieLikeFont(TextView tw) {
        if (mTypeFace == null) {
            mTypeFace = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/whiz_bang_pow.ttf");
        }
        tw.setTypeface(mTypeFace);
    }
}
