/*
 * Bottom-bar button with no behaviour of its own: each constructor and each press, release, cancel
 * and long-press handler only delegates to the base Button.
 */
package com.dalromex.fonup.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.dalromex.fonup.widget.Button;

/**
 * Button to be used in bottom bar.
 */
public class BottomBarButton extends Button {

    public BottomBarButton(Context context) {
        super(context);
    }

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see Button#actionDown()
     */
    @Override
    public void actionDown() {
        super.actionDown();
    }

    /**
     * @see Button#actionUp()
     */
    @Override
    public void actionUp() {
        super.actionUp();
    }

    /**
     * @see Button#actionCancel()
     */
    @Override
    public void actionCancel() {
        super.actionCancel();
    }

    /**
     * @see Button#actionLongClick()
     */
    @Override
    public boolean actionLongClick() {
        // The base result is returned unchanged, so Button alone decides whether a long press
        // counts as handled.
        return super.actionLongClick();
    }
}
