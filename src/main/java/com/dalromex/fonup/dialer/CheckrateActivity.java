/*
 * Looks up the call rate for a typed number. The button clears the result and passes the field's
 * text to the check-rate handler. The handler's listener writes either the rate or a connection
 * error into the result view, and both paths post that text update through runOnUiThread.
 */
package com.dalromex.fonup.dialer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.features.FeaturesManager;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.util.VersionManager;

/**
 * Shows the rate of a call to the typed number; the optional extra "EXTRA_PREFIX" fills the
 * number in.
 */
public class CheckrateActivity extends VippieActivity {

	private EditText mNumber;
	private TextView mResult;

	private ICheckRateHandler.ICheckRateListener mRateListener = new ICheckRateHandler.ICheckRateListener() {

		@Override
		public void onRateResult(final ICheckRateHandler.RateInfo info) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The text is built by concatenation: CURRENCY, then info.mRate as it prints,
					// then the rate suffix string.
					mResult.setText(VersionManager.CURRENCY + info.mRate + getString(R.string.dialpad_rate_suffix));
				}
			});
		}

		@Override
		public void onError() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mResult.setText(R.string.registration_problem_with_internet_connection);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkrate_activity);
		mNumber = (EditText) findViewById(R.id.checkrate_number);
		mResult = (TextView) findViewById(R.id.checkrate_result);
		String prefix = getIntent().getStringExtra("EXTRA_PREFIX");
		if (prefix != null) {
			mNumber.setText(prefix);
		}
		findViewById(R.id.checkrate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first, so an earlier result does not stay on screen while the new check
				// runs.
				mResult.setText("");
				FeaturesManager.getInstance().getCheckRateHandler().checkRate(mNumber.getText().toString(), mRateListener);
			}
		});
	}
}
