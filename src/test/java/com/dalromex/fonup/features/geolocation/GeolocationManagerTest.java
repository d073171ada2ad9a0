/*
 * Checks the geolocation manager in two parts. Parsing a location chat message rejects malformed
 * bodies with JSONException. Listeners receive the device's location fixes only until they are
 * removed, and the last known location of each provider follows those fixes.
 */
package com.dalromex.fonup.features.geolocation;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeolocationManagerTest {

	@Test
	public void malformedLocationMessagesAreJsonErrors() {
		// Each body is malformed in its own way: an empty m list, an entry holding only la, text
		// that is not JSON, a body cut off after its opening quote, and text with no location
		// marker at all.
		for (String body : new String[] { "~[LOC J:'{\"m\":[]}']", "~[LOC J:'{\"z\":1,\"m\":[{\"la\":1}]}']", "~[LOC J:'not json']", "~[LOC J:'", "hello" }) {
			try {
				GeolocationManager.parseLocationMessage(body);
				// Reaching fail means the body was accepted. Only a JSONException counts as a
				// pass; any other exception fails the test.
				fail(body);
			} catch (JSONException e) {
				// the message list shows its parsing error
			}
		}
	}

	@Test
	public void listenersGetTheDevicesFixesWhileRegistered() {
		// Both location permissions are granted before the manager is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		GeolocationManager manager = new GeolocationManager();
		// Before any fix, GPS has no last known location, so the result is null.
		assertNull(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		final List<Location> got = new ArrayList<Location>();
		IGeolocationListener listener = new IGeolocationListener() {
			public void onLocationReceived(Location location) {
				got.add(location);
			}
		};
		manager.addListener(listener);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.2);
		fix.setLongitude(21.0);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// The fix is delivered on the main looper, so pending work is run before counting.
		ShadowLooper.idleMainLooper();
		assertEquals(1, got.size());
		// The network provider's last known location is now the simulated fix at latitude 52.2.
		assertEquals(52.2, manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude(), 0);
		manager.removeListener(listener);
		// After removal the same fix still reaches the location manager but not the listener, so
		// the list stays at one.
		shadowOf(locations).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(1, got.size());
	}
}
