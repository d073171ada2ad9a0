// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment): only
// getMap(), which MapActivity calls. The view shows the markers (see GoogleMap); a tap on it clicks
// the map at the camera target, a long press long-clicks it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	/**
	 * Never null here, unlike the real fragment, whose getMap gives null before its view is ready.
	 */
	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(inflater.getContext());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.click();
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mMap.longClick();
				return true;
			}
		});
		mMap.setView(view);
		return view;
	}
}
