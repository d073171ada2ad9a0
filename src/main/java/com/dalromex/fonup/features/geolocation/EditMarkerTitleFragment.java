/*
 * Fragment with one text field bound to a map marker. Every edit is copied into the active
 * marker's title at once, and an open info window is shown again so it displays the new text.
 * setActiveMarker switches the bound marker and loads its title into the field. It uses the field,
 * so onCreateView must have run first.
 */
package com.dalromex.fonup.features.geolocation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalromex.fonup.R;
import com.google.android.gms.maps.model.Marker;

/**
 * Edit field for the title of the active map marker. Typing renames the marker at once.
 */
public class EditMarkerTitleFragment extends Fragment {

	private EditText mEditText;
	private Marker mActiveMarker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_marker_title_fragment, container, false);
		mEditText = (EditText) view.findViewById(R.id.edit_marker_title);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With no active marker, the text stays in the field only.
				if (mActiveMarker != null) {
					mActiveMarker.setTitle(s.toString());
					// Re-showing refreshes an open info window with the new title.
					if (mActiveMarker.isInfoWindowShown()) {
						mActiveMarker.showInfoWindow();
					}
				}
			}
		});
		return view;
	}

	public void setActiveMarker(Marker marker) {
		// Cleared first so that filling the field does not rename the previous marker.
		mActiveMarker = null;
		mEditText.setText(marker.getTitle());
		mActiveMarker = marker;
	}

	/**
	 * Focus comes first so the keyboard opens for this field. SHOW_IMPLICIT lets the system
	 * decline to show it.
	 */
	public void showKeyboardOnEditText() {
		mEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	public String getActiveText() {
		return mEditText.getText().toString();
	}
}
