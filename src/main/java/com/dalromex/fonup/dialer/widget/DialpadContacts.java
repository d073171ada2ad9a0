/*
 * Dialpad variant for the contacts pop-up. setCustomView relabels the call key with the platform's
 * OK string, so it must be called after construction, and it depends on that key being a TextView.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalromex.fonup.R;

/**
 * Dialpad of the contacts pop-up, where the call key confirms the typed number.
 */
public class DialpadContacts extends Dialpad {

	public DialpadContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomView() {
		((TextView) findViewById(R.id.dialpad_btn_dialer_call)).setText(android.R.string.ok);
	}
}
