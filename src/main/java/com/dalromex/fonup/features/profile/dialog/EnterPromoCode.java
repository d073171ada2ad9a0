/*
 * Dialog that collects a promo code. The caller attaches its own OK listener and reads the typed
 * code. It toggles between the OK button and the progress bar around the check, and it reports an
 * outcome by clearing the field and showing a hint.
 */
package com.dalromex.fonup.features.profile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dalromex.fonup.R;

/**
 * Dialog for typing a promo code; while the code is being checked the OK button gives way to a
 * progress bar.
 */
public class EnterPromoCode extends Dialog {

	private EditText mCode;
	private Button mOkBtn;
	private ProgressBar mProgress;

	public EnterPromoCode(Context context) {
		super(context);
		setContentView(R.layout.enter_promo_code);
		setTitle(R.string.promo_code_title);
		mCode = (EditText) findViewById(R.id.promo_code_value);
		mOkBtn = (Button) findViewById(R.id.promo_code_ok);
		mProgress = (ProgressBar) findViewById(R.id.promo_code_progress);
	}

	public void setOkBtnListener(View.OnClickListener listener) {
		mOkBtn.setOnClickListener(listener);
	}

	public String getUserInputCode() {
		return mCode.getText().toString();
	}

	/**
	 * Each call flips the state: a visible OK button is hidden and the progress bar shown,
	 * otherwise the reverse. Calls must therefore come in pairs, one before and one after the
	 * check.
	 */
	public void switchVisibilityOfBtnAndProgress() {
		boolean working = mOkBtn.getVisibility() == View.VISIBLE;
		mOkBtn.setVisibility(working ? View.GONE : View.VISIBLE);
		mProgress.setVisibility(working ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clears the code and shows the message as the field's hint.
	 */
	public void setHintMsg(int stringResId) {
		mCode.setText("");
		mCode.setHint(stringResId);
	}
}
