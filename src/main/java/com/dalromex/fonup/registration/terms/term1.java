/*
 * Builds its screen in code: after the base activity's setup, one TextView filled from the
 * term1_text resource becomes the whole content view.
 */
package com.dalromex.fonup.registration.terms;

import android.os.Bundle;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;

/**
 * Text of consent 1 (checkBox_zgoda1 on the intro page).
 */
public class term1 extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.term1_text);
		setContentView(text);
	}
}
