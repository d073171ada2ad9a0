/*
 * Shows an intro page with four consent checkboxes, a select-all box and four buttons, each button
 * opening the matching term1 to term4 activity. The view is inflated, and the checkbox and button
 * listeners are wired, in onCreateView. The skip listener is attached later in onActivityCreated,
 * once the view fields exist. Skip casts the host activity to Intro and calls skipIntro, so the
 * fragment must be hosted by Intro. The checkbox states live only in the views, and nothing in
 * this class reads them.
 */
package com.dalromex.fonup.registration.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.features.tellfriend.TellFriendUtils;
import com.dalromex.fonup.registration.terms.term1;
import com.dalromex.fonup.registration.terms.term2;
import com.dalromex.fonup.registration.terms.term3;
import com.dalromex.fonup.registration.terms.term4;
import com.jalvatra.util.Log;

public class FreeCallFragment extends Fragment {

	private Activity mActivity;
	private LinearLayout mSkip;
	private TextView mInfo;
	private CheckBox cb1;
	private CheckBox cb2;
	private CheckBox cb3;
	private CheckBox cb4;
	private CheckBox cbAll;
	private Button bt1;
	private Button bt2;
	private Button bt3;
	private Button bt4;
	private TellFriendUtils mTFUtils = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.intro_free_call, container, false);
		mSkip = (LinearLayout) view.findViewById(R.id.skip);
		mInfo = (TextView) view.findViewById(R.id.info_text);
		cb1 = (CheckBox) view.findViewById(R.id.checkBox_zgoda1);
		cb2 = (CheckBox) view.findViewById(R.id.checkBox_zgoda2);
		cb3 = (CheckBox) view.findViewById(R.id.checkBox_zgoda3);
		cb4 = (CheckBox) view.findViewById(R.id.checkBox_zgoda4);
		cbAll = (CheckBox) view.findViewById(R.id.checkBox_all);
		bt1 = (Button) view.findViewById(R.id.button_zgoda1);
		bt2 = (Button) view.findViewById(R.id.button_zgoda2);
		bt3 = (Button) view.findViewById(R.id.button_zgoda3);
		bt4 = (Button) view.findViewById(R.id.button_zgoda4);
		
		bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopup(1);
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopup(2);
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopup(3);
			}
		});
		bt4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPopup(4);
			}
		});
		
		// A click on the select-all box copies its new checked state to all four boxes. Ticking or
		// clearing a single box does not update the select-all box, so it can stay checked while
		// some boxes are clear.
		cbAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cbAll.isChecked()){
					cb1.setChecked(true);
					cb2.setChecked(true);
					cb3.setChecked(true);
					cb4.setChecked(true);
				}
				else{
					cb1.setChecked(false);
					cb2.setChecked(false);
					cb3.setChecked(false);
					cb4.setChecked(false);
				}
			}
		});
		return view;
	}

	/**
	 * Maps 1 to 4 onto the term activities; any other number matches no case and does nothing.
	 */
	private void openPopup(int number){
		switch(number){
		case 1:
			startActivity(new Intent(getActivity(), term1.class));
			break;
		case 2:
			startActivity(new Intent(getActivity(), term2.class));
			break;
		case 3:
			startActivity(new Intent(getActivity(), term3.class));
			break;
		case 4:
			startActivity(new Intent(getActivity(), term4.class));
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment call activity created");
		// mActivity is cached here, but the skip listener calls getActivity() at click time
		// instead.
		mActivity = getActivity();
		setupBtnListeners();
		
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Setup listeners for buttons
	 */
	private void setupBtnListeners() {
		// The cast assumes the host is Intro; under any other host a click would throw
		// ClassCastException.
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Intro) getActivity()).skipIntro();
			}
		});
		
	}
}
