/*
 * Builds its screen in code: after the base activity's setup, one TextView filled from the
 * term3_text resource becomes the whole content view.
 */
package com.dalromex.fonup.registration.terms;

import android.os.Bundle;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;

/**
 * Text of consent 3 (checkBox_zgoda3 on the intro page).
 */
public class term3 extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.term3_text);
		setContentView(text);
	}
}
