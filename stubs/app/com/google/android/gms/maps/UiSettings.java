// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.UiSettings): only the member
// MapActivity calls.
package com.google.android.gms.maps;

public final class UiSettings {

	/**
	 * Does nothing here, unlike Maps, which shows or hides the button.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
