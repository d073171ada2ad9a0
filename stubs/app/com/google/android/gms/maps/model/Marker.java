// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker): a marker kept in
// memory, with only the members MapActivity calls.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private boolean mVisible = true;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void showInfoWindow() {
		mInfoWindowShown = mVisible;
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
