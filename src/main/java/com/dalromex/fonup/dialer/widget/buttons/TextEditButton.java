package com.dalromex.fonup.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalromex.fonup.widget.Button;

/**
 * Button that edits a TextView set through setTextView; the edit methods need that view set and
 * must not be called after detach.
 */
public class TextEditButton extends Button {

    private TextView mTextView;

    public TextEditButton(Context context) {
        super(context);
    }

    public TextEditButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the text view with which this button is associated.
     * @param textView The calling text view
     */
    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    /**
     * Gets the text view with which this button is associated.
     * @return The calling text view
     */
    public TextView getTextView() {
        return mTextView;
    }

    /**
     * Appends specific text to associated text view.
     * @param text The text which should be appended
     */
    public void appendText(String text) {
        mTextView.append(text);
    }

    /**
     * Removes a single character from the end of associated text view.
     */
    public void backspace() {
        String str = mTextView.getText().toString();
        // Empty text is left unchanged.
        if (str.length() == 0) return;
        int pos = str.length() - 1;
        // Drops the last char value; a character stored as a surrogate pair loses only its second
        // half.
        str = str.substring(0, pos);
        if (str.length() <= 0) {
            mTextView.setText(null);
        } else {
            mTextView.setText(str);
        }
    }

    /**
     * Clears associated text view.
     */
    public void clearText() {
        mTextView.setText(null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the reference so the detached button does not keep the text view alive.
        mTextView = null;
    }
}
