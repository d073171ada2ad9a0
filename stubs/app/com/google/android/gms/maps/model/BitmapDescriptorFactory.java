// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptorFactory):
// only fromResource, which MapActivity calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	/**
	 * The resource id is ignored; the real factory loads that image.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
