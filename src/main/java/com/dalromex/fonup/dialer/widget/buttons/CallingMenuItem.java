/*
 * In-call menu button drawn as a white label on a transparent background and identified by an
 * integer id from the Id constants. equals and hashCode use only that id, so two items with the
 * same id match each other in sets and maps, whatever their view state.
 */
package com.dalromex.fonup.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.dalromex.fonup.widget.Button;

public class CallingMenuItem extends Button {

    /**
     * Starts at 0, which equals ID_MUTE_UNMUTE until setButtonId assigns another value.
     */
    private int mMenuButtonId;

    /**
     * Ids run from 0 to 10 with no gaps.
     */
    public class Id {
        public static final int ID_MUTE_UNMUTE = 0;
        public static final int ID_HOLD_UNHOLD = 1;
        public static final int ID_SPEAKER_ON_OFF = 2;
        public static final int ID_ADD_CALL = 3;
        public static final int ID_KEYPAD = 4;
        public static final int ID_VIDEO_ON_OFF = 5;
        public static final int ID_MERGE_SPLIT = 6;
        public static final int ID_CALL_TRANSFER = 7;
        public static final int ID_RECORD_ON_OFF = 8;
        public static final int ID_SEND_MESSAGE = 9;
        public static final int ID_ATTENDED_CALL_TRANSFER = 10;
    }

    public CallingMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CallingMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallingMenuItem(Context context) {
        super(context);
        init();
    }

    private void init() {
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public int getButtonId() {
        return mMenuButtonId;
    }

    public void setButtonId(int buttonId) {
        this.mMenuButtonId = buttonId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CallingMenuItem && getButtonId() == ((CallingMenuItem)o).getButtonId();
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hash codes.
        return getButtonId();
    }
}
