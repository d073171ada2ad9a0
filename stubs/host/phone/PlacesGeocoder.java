/*
 * Stand-in for the device's geocoding service behind android.location.Geocoder (network backed; Robolectric's
 * own shadow finds nothing, and replaces it): a few places, found by a part of their address or as the nearest one to a point.
 * Registered in src/test/resources/robolectric.properties.
 */
package phone;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers from a fixed table rather than a network service; a name matches as a case-insensitive
 * part of the joined address lines.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {

	/** Address lines, then latitude and longitude; a point at sea has no address lines. */
	private static final String[][] PLACES = { { "Plac Defilad 1", "00-901 Warszawa", "Poland", "52.2318", "21.0060" },
			{ "Rynek Glowny 1", "31-042 Krakow", "Poland", "50.0617", "19.9373" },
			{ "Pariser Platz 1", "10117 Berlin", "Germany", "52.5163", "13.3777" },
			{ "Trafalgar Square", "London WC2N 5DN", "United Kingdom", "51.5080", "-0.1281" }, { "Mount Everest", "27.9881", "86.9250" },
			{ "55.0000", "18.0000" } };

	private static Address address(String[] place) {
		Address address = new Address(Locale.getDefault());
		for (int i = 0; i < place.length - 2; i++) {
			address.setAddressLine(i, place[i]);
		}
		address.setLatitude(Double.parseDouble(place[place.length - 2]));
		address.setLongitude(Double.parseDouble(place[place.length - 1]));
		return address;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (String[] place : PLACES) {
			if (found.size() < maxResults && String.join(", ", Arrays.copyOf(place, place.length - 2)).toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))) {
				found.add(address(place));
			}
		}
		return found;
	}

	/** The nearest place less than half a degree away. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		// Returns at most one address whatever maxResults is, unlike the real Geocoder's up to
		// maxResults, and measures distance in plain degrees.
		double best = 0.5;
		for (String[] place : PLACES) {
			Address address = address(place);
			double distance = Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
			if (distance < best) {
				best = distance;
				found.clear();
				found.add(address);
			}
		}
		return found;
	}
}
