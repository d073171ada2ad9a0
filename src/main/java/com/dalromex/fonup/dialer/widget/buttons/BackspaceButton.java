/*
 * Dial pad key that edits the associated text view: a tap removes the last character when
 * released, and a long press clears all of the text.
 */
package com.dalromex.fonup.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Backspace button of the dial pad.
 */
public class BackspaceButton extends TextEditButton {

    public BackspaceButton(Context context) {
        super(context);
    }

    public BackspaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void actionDown() {
        super.actionDown();
    }

    @Override
    public void actionUp() {
        super.actionUp();
        backspace();
    }

    @Override
    public void actionCancel() {
        super.actionCancel();
    }

    @Override
    public boolean actionLongClick() {
        super.actionLongClick();
        // Returning true marks the long press as handled after the text is cleared.
        clearText();
        return true;
    }
}
