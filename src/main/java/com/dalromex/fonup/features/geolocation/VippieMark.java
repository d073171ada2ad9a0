/*
 * Serializable map point that keeps latitude, longitude and title as plain fields. It is built
 * either from a map Marker or from parsed message values, and it creates a LatLng on demand.
 */
package com.dalromex.fonup.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * A map point with its title, as sent in a location message. Kept as plain values so it can travel
 * in an Intent.
 */
public class VippieMark implements Serializable {

	private static final long serialVersionUID = 1L;

	private double mLatitude;
	private double mLongitude;
	private String mText;

	public VippieMark(Marker marker) {
		this(marker.getPosition().latitude, marker.getPosition().longitude, marker.getTitle());
	}

	public VippieMark(double latitude, double longitude, String text) {
		mLatitude = latitude;
		mLongitude = longitude;
		// A null title is stored as "", so getText never returns null.
		mText = text != null ? text : "";
	}

	/**
	 * The title; "" when the point has none.
	 */
	public String getText() {
		return mText;
	}

	public LatLng getLatLng() {
		return new LatLng(mLatitude, mLongitude);
	}
}
