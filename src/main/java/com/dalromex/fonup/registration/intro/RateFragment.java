/*
 * Shows the intro rates page with a skip button and a rates button. Views are looked up in
 * onCreateView, and the click listeners are attached in onActivityCreated, after the fields are
 * set. Skip returns through the host Intro's skipIntro, and rates opens the intro_rates_link
 * address in whatever app handles ACTION_VIEW.
 */
package com.dalromex.fonup.registration.intro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalromex.fonup.R;
import com.jalvatra.util.Log;

public class RateFragment extends Fragment {

	private Activity mActivity;
	private LinearLayout mSkip;
	private LinearLayout mRates;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.intro_rates, container, false);
		mSkip = (LinearLayout) view.findViewById(R.id.skip);
		mRates = (LinearLayout) view.findViewById(R.id.rates);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment rate activity created");
		mActivity = getActivity();
		setupBtnListeners();
		
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Setup listeners for buttons
	 */
	private void setupBtnListeners() {
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Intro) getActivity()).skipIntro();
			}
		});
		
		mRates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRatePage();
			}
		});
	}
	
	/**
	 * Start default browser to show rates description
	 */
	protected void startRatePage() {
		// mActivity is set in onActivityCreated, the same callback that attaches the listener
		// calling this method, so it is never read before it is assigned.
		Uri uri = Uri.parse(mActivity.getString(R.string.intro_rates_link));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}

}
