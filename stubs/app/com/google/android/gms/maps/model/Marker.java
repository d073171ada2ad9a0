// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker): a marker kept in
// memory, with only the members MapActivity calls; the map that made it redraws on each change.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private boolean mVisible = true;
	private boolean mInfoWindowShown;
	private final Runnable mOnChange;

	public Marker(MarkerOptions options, Runnable onChange) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mOnChange = onChange;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mOnChange.run();
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
		mOnChange.run();
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
		mOnChange.run();
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mOnChange.run();
	}

	public void showInfoWindow() {
		mInfoWindowShown = mVisible;
		mOnChange.run();
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mOnChange.run();
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
