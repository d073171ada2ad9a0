// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate): a camera move
// to a target and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	/**
	 * NaN keeps the current zoom.
	 */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
