/*
 * Shares network-based location updates among listeners and parses location messages. The first
 * addListener subscribes to the platform LocationManager, and the removeListener that empties the
 * list unsubscribes, so updates flow only while someone is listening. Each fix is forwarded to
 * every listener on the thread the platform delivers it on. parseLocationMessage is static and
 * does not touch the listener state.
 */
package com.dalromex.fonup.features.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device location for the map, and the location message format:
 * ~[LOC J:'{"z":15.0,"m":[{"la":52.2,"lo":21.0,"t":"title"}]}']
 */
public class GeolocationManager {

	private static final String LOCATION_MESSAGE_PREFIX = "~[LOC J:'";
	private static final String LOCATION_MESSAGE_SUFFIX = "']";
	/**
	 * Minimum time between updates. The minimum distance is passed as 0, so any movement counts.
	 */
	private static final long LOCATION_UPDATE_INTERVAL = 10000; // ms

	private final List<IGeolocationListener> mListeners = new CopyOnWriteArrayList<IGeolocationListener>();

	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			for (IGeolocationListener listener : mListeners) {
				listener.onLocationReceived(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Returns the marker list (a LinkedList of VippieMark) at index 0 and the zoom at index 1.
	 */
	public static Object[] parseLocationMessage(String body) throws JSONException {
		// lastIndexOf takes the final "']", so a title that contains "']" stays inside the JSON.
		// For "~[LOC J:'{"z":15.0,"m":[]}']" the JSON runs from index 9 to the suffix, and the
		// result is an empty list with zoom 15.0.
		int end = body.lastIndexOf(LOCATION_MESSAGE_SUFFIX);
		// The end check rejects a missing suffix (-1) and a suffix that overlaps the prefix, so
		// substring never gets an end before its start.
		if (!body.startsWith(LOCATION_MESSAGE_PREFIX) || end < LOCATION_MESSAGE_PREFIX.length()) {
			throw new JSONException("Not a location message: " + body);
		}
		JSONObject root = new JSONObject(body.substring(LOCATION_MESSAGE_PREFIX.length(), end));
		JSONArray marks = root.getJSONArray("m");
		LinkedList<VippieMark> markers = new LinkedList<VippieMark>();
		for (int i = 0; i < marks.length(); i++) {
			JSONObject mark = marks.getJSONObject(i);
			// A missing "t" gives "" through optString, while a missing "la" or "lo" throws
			// JSONException.
			markers.add(new VippieMark(mark.getDouble("la"), mark.getDouble("lo"), mark.optString("t")));
		}
		return new Object[] { markers, root.getDouble("z") };
	}

	/**
	 * Location updates are requested while at least one listener is registered.
	 */
	public void addListener(IGeolocationListener listener) {
		mListeners.add(listener);
		// Only the change from no listeners to one subscribes. A failure is only logged, and
		// listeners added later do not retry.
		if (mListeners.size() == 1) {
			try {
				getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_INTERVAL, 0, mLocationListener);
			} catch (Exception e) {
				Log.w("GeolocationManager: no location updates: " + e);
			}
		}
	}

	public void removeListener(IGeolocationListener listener) {
		mListeners.remove(listener);
		// Removing a listener that was never added still unsubscribes if the list is then empty.
		if (mListeners.isEmpty()) {
			getLocationManager().removeUpdates(mLocationListener);
		}
	}

	/**
	 * Null when the provider has no fix or cannot be used.
	 */
	public Location getLastKnownLocation(String provider) {
		try {
			return getLocationManager().getLastKnownLocation(provider);
		} catch (Exception e) {
			Log.w("GeolocationManager: no last location from " + provider + ": " + e);
			return null;
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) VippieApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
