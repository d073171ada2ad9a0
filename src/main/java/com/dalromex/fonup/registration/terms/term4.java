/*
 * Builds its screen in code: after the base activity's setup, a single TextView holding the
 * term4_text resource is set as the entire content view.
 */
package com.dalromex.fonup.registration.terms;

import android.os.Bundle;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;

/**
 * Text of consent 4 (checkBox_zgoda4 on the intro page).
 */
public class term4 extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.term4_text);
		setContentView(text);
	}
}
