/*
 * Drives the map screen through the phone harness in a Robolectric run and checks both of its
 * uses: showing locations received in a message, and picking a point to send back. Each test first
 * builds its starting state. conversation() registers a number and opens a thread holding a
 * received location message, pick() starts the map for a result the way a conversation would, and
 * myLocation() plants a last GPS fix before the map starts. A picked point comes back through
 * sent(), which reads the result the finished map activity recorded. Tests that change static
 * state put it back in finally.
 */
package com.dalromex.fonup.features.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalromex.fonup.features.recharge.RechargeActivityTest;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * Set by conversation() or pick() at the start of each test, so nothing in it carries over
	 * from an earlier test.
	 */
	private Phone mPhone;

	/** A conversation with a friend who has sent two locations. */
	private void conversation(String number) {
		mPhone = RechargeActivityTest.registered(number);
		// The body is a location command with zoom 12 and two markers, the first titled and the
		// second untitled; the first test relies on exactly this for its titled row, its blank row
		// and its zoom of 12.
		mPhone.act("message fon48601000099 ~[LOC J:'{\"z\":12,\"m\":[{\"la\":52.2320,\"lo\":21.0061,\"t\":\"Meeting\"},{\"la\":50.0617,\"lo\":19.9373}]}']");
		mPhone.act("tap dialer_bottom_messages");
		// The number is fresh, so the first thread is the one holding the message just received.
		mPhone.act("item msg_threads_list 0");
	}

	/** The map opened to pick a location, as the conversation opens it. */
	private Activity pick() {
		mPhone = Phone.start();
		Intent intent = new Intent(mPhone.top(), MapActivity.class);
		// A boolean under the markers key puts the map in pick mode; the same key later carries
		// the picked markers back in the result intent.
		intent.putExtra(MapActivity.INTENT_MARKERS_TO_SEND, true);
		// The request code is never checked; sent() reads only the result code and the result
		// intent.
		mPhone.top().startActivityForResult(intent, 7);
		// Settling lets the map activity come to the top before top() is read.
		mPhone.settle();
		return mPhone.top();
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<VippieMark> sent(Activity map) {
		// Checking RESULT_OK first makes a cancelled or unfinished map fail here with a clear
		// message, instead of with a null result intent on the next line.
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The cast is unchecked, so a different list type in the extra only fails later, at the
		// caller that reads an element.
		return (LinkedList<VippieMark>) shadowOf(map).getResultIntent().getSerializableExtra(MapActivity.INTENT_MARKERS_TO_SEND);
	}

	@Test
	public void showsReceivedLocationsAndTheAddressOfATappedOne() {
		conversation("601700011");
		String screen = mPhone.act("tap messages_list_row_attachment_view");
		// The second marker has no title, so its row shows a single space.
		assertTrue(screen, screen.contains("text1 TextView \"Meeting\"") && screen.contains("text1 TextView \" \""));
		// The zoom from the message reaches the map as a float extra; the default of 0 makes a
		// missing extra fail the check.
		assertEquals(12f, mPhone.top().getIntent().getFloatExtra("intent_zoom", 0), 0);
		// In view mode the map has no send button.
		assertFalse(screen.contains("map_goButton"));
		assertTrue(mPhone.act("tap text1").contains("map_address TextView \"Near Plac Defilad 1, 00-901 Warszawa, Poland\""));
	}

	@Test
	public void picksATappedPointNamesItAndSendsItBack() {
		conversation("601700012");
		// The send button starts disabled until a point has been chosen.
		assertTrue(mPhone.act("tap messages_location").contains("map_goButton AutoAlphaImageButton (disabled)"));
		// Kept before sending, because sending finishes the map and sent() must read that same
		// activity.
		Activity map = mPhone.top();
		mPhone.act("tap map");
		mPhone.act("tap widget_frame");
		String screen = mPhone.act("type map_editTitle Home");
		// The typed title replaces the marker's title on screen before anything is sent.
		assertTrue(screen, screen.contains("map_title TextView \"Home\""));
		mPhone.act("tap map_goButton");
		LinkedList<VippieMark> sent = sent(map);
		assertEquals(1, sent.size());
		assertEquals("Home", sent.get(0).getText());
	}

	/** The device's last GPS fix is this point. */
	private static void myLocation(double latitude, double longitude) {
		// The fine-location permission is granted before the fix is planted, so the map may read
		// the last known location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void jumpsToMyPositionAndPutsTheMarkerThere() {
		myLocation(50.0618, 19.9370);
		Activity map = pick();
		// The wait gives the map time to move to the fix and ask for its address; until() then
		// waits for the address text itself.
		mPhone.waitFor(1500);
		assertTrue(mPhone.until("Near Rynek Glowny 1, 31-042 Krakow, Poland").contains("map_address TextView \"Near Rynek"));
		mPhone.act("tap map_goButton");
		// The tolerance of 1e-6 shows that the marker sits exactly on the planted fix and not
		// merely near it.
		assertEquals(50.0618, sent(map).get(0).getLatLng().latitude, 1e-6);
	}

	@Test
	public void aPointAtSeaWithoutAddressLinesIsPickedWithoutACrash() {
		// A copy-on-write list, because crashes may be recorded from another thread while this
		// thread reads the list.
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// An exception on a background thread would not fail the test by itself, so the handler
		// records it for the check below.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			myLocation(55.0001, 18.0001);
			Activity map = pick();
			mPhone.waitFor(1500);
			mPhone.act("tap map_goButton");
			assertEquals(55.0001, sent(map).get(0).getLatLng().latitude, 1e-6);
			// Comparing the list as text makes a failure print the crashes themselves.
			assertEquals("[]", crashes.toString());
		} finally {
			// Restoring the previous handler keeps the recording handler out of later tests.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void picksAPointAfterACallHasPausedTheMap() {
		conversation("601700013");
		mPhone.act("tap messages_location");
		mPhone.act("ring alice");
		// After a call rings and hangs up over the open map, the map is back with its button still
		// disabled.
		assertTrue(mPhone.act("hangup").contains("map_goButton AutoAlphaImageButton (disabled)"));
		// A tap still picks a point after the pause, which enables the button and shows its send
		// icon.
		assertTrue(mPhone.act("tap map").contains("map_goButton AutoAlphaImageButton [ic_map_send]"));
	}

	@Test
	public void searchesAnAddressAndPicksASuggestion() {
		Activity map = pick();
		mPhone.act("type map_activity_autocomplete_tv Atlantis");
		mPhone.waitFor(1000);
		// A place the search cannot find ends in a toast, not in suggestions.
		assertTrue(mPhone.until("toast: No Location found").contains("toast: No Location found"));
		mPhone.act("type map_activity_autocomplete_tv Everest");
		mPhone.waitFor(1000);
		// Typing alone fills the suggestion list once the wait has passed.
		assertTrue(mPhone.until("Mount Everest\"").contains("- TextView \"Mount Everest\""));
		mPhone.act("type map_activity_autocomplete_tv berlin");
		// The search button also fills the list, here with a street address.
		mPhone.act("tap map_acitivty_search_btn");
		assertTrue(mPhone.until("Pariser Platz 1, 10117 Berlin, Germany\"").contains("Pariser Platz 1, 10117 Berlin, Germany\""));
		// Picking the first suggestion moves the marker there, and the address line follows it.
		mPhone.act("item map_activity_autocomplete_tv 0");
		assertTrue(mPhone.until("Near Pariser Platz 1").contains("map_address TextView \"Near Pariser Platz 1, 10117 Berlin, Germany\""));
		mPhone.act("tap map_goButton");
		assertEquals(13.3777, sent(map).get(0).getLatLng().longitude, 1e-6);
	}

	@Test
	public void withoutPlayServicesShowsGooglesErrorAndCancelCloses() {
		// A non-zero status makes the Play services check fail; it is reset to 0 in finally so
		// later tests find Play services available.
		GooglePlayServicesUtil.setStatus(1);
		try {
			Activity map = pick();
			assertTrue(mPhone.screen().contains("Google Play services error 1"));
			mPhone.act("back");
			// Backing out of the error finishes the map, so it is no longer among the running
			// activities.
			assertTrue(mPhone.activities().indexOf(map) < 0);
		} finally {
			GooglePlayServicesUtil.setStatus(0);
		}
	}
}
