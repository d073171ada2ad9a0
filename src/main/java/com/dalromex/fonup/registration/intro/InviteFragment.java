/*
 * Shows the intro invite page with a skip button and an offer button. Its text is the intro_invite
 * string with the app name filled in, rendered as HTML. Views are looked up in onCreateView; the
 * text and listeners are set in onActivityCreated, once the host activity is available for string
 * lookups. Skip goes through the host Intro's skipIntro, and offer opens the intro_offer_link
 * address with an ACTION_VIEW intent.
 */
package com.dalromex.fonup.registration.intro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.jalvatra.util.Log;

public class InviteFragment extends Fragment {

	private Activity mActivity;
	private LinearLayout mSkip;
	private LinearLayout mOffer;
	private TextView mInfo;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.intro_invite, container, false);
		mSkip = (LinearLayout) view.findViewById(R.id.skip);
		mOffer = (LinearLayout) view.findViewById(R.id.offer);
		mInfo = (TextView) view.findViewById(R.id.info_text);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment invite activity created");
		mActivity = getActivity();
		// String.format first fills the app name into the intro_invite pattern. Html.fromHtml then
		// turns the result into styled text, so the pattern may hold HTML tags.
		mInfo.setText(Html.fromHtml(String.format(mActivity.getString(R.string.intro_invite), mActivity.getString(R.string.app_name))));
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
		
		mOffer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOfferPage();
			}
		});
	}
	
	/**
	 * Start default browser to show offer description
	 */
	protected void startOfferPage() {
		// ACTION_VIEW lets the system pick an app for the link. If no app can handle it,
		// startActivity throws ActivityNotFoundException.
		Uri uri = Uri.parse(mActivity.getString(R.string.intro_offer_link));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}
}
