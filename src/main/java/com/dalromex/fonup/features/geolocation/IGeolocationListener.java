/*
 * Receives each location fix that GeolocationManager forwards to its listeners.
 */
package com.dalromex.fonup.features.geolocation;

import android.location.Location;

public interface IGeolocationListener {

	void onLocationReceived(Location location);
}
