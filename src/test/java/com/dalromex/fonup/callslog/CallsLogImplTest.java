/*
 * Checks the call log store directly: what one entry holds, how it is mirrored to the system
 * CallLog provider, the query methods and the removal methods, while a listener counts change
 * notifications. setUp sets country code 48 and turns on the native call log setting before adding
 * four calls of types 0 to 3 at minutes 1 to 4, each 65 long. Results are compared as number/type
 * strings built by numbers.
 */
package com.dalromex.fonup.callslog;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CallsLogImplTest {
	private CallsLog mLog;
	private int mChanges;

	@Before
	public void setUp() {
		Phone.start();
		PreferenceManager.getDefaultSharedPreferences(VippieApplication.getContext()).edit().putString("settings_key_country_code", "48")
				.putBoolean("settings_key_native_call_log", true).commit();
		mLog = VippieApplication.getCallLog();
		// The listener is registered before the calls are added, so each add counts, and setUp
		// alone leaves mChanges at 4.
		mLog.registerListener(new CallsLog.OnCallLogChangeListener() {
			@Override
			public void onCallLogChanged() {
				mChanges++;
			}
		});
		call("fonup0601234567", "fonup0601234567", 0, 1);
		call("fonup48601234567", "601234567", 1, 2);
		call("510002", "Ann", 2, 3);
		call("fonup48221234567", "221234567", 3, 4);
	}

	private void call(String user, String name, int type, int minute) {
		mLog.add(SipUri.create(user, "sip.example", name, ""), type, 65, new Date(1700000000000L + minute * 60000L));
	}

	private static String numbers(CallsLogEntry[] entries) {
		StringBuilder sb = new StringBuilder();
		for (CallsLogEntry e : entries) {
			sb.append(sb.length() == 0 ? "" : " ").append(e.getNumber()).append('/').append(e.getType());
		}
		return sb.toString();
	}

	@Test
	public void aCallIsLoggedAndMirroredToThePhonesLog() {
		// fetch() is newest first, so index 3 is the minute 1 call; its user fonup0601234567 is
		// stored as fonup48601234567, with display name 0601234567.
		CallsLogEntry last = mLog.fetch()[3];
		assertEquals("fonup48601234567", last.getNumber());
		assertEquals("0601234567", last.getDisplayname());
		assertEquals(65, last.getDuration());
		assertEquals(new Date(1700000060000L), last.getDate());
		assertEquals(4, mChanges);

		// Rows are read back in insertion order by _id; the mirrored rows show app type 0 as
		// provider type 1 and app type 3 as provider type 2, with the numbers in the asserted
		// forms.
		Cursor c = VippieApplication.getContentResolverStatic().query(CallLog.Calls.CONTENT_URI, new String[] { "number", "type", "duration" }, null, null, "_id");
		assertEquals(4, c.getCount());
		c.moveToFirst();
		assertEquals("000601234567 1 65", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		c.moveToLast();
		assertEquals("00221234567 2", c.getString(0) + " " + c.getInt(1));
		c.close();
	}

	@Test
	public void queriesByTypeNumberAndGroupedByNumber() {
		// All four calls, newest first, each written as number/type.
		assertEquals("fonup48221234567/3 510002/2 fonup48601234567/1 fonup48601234567/0", numbers(mLog.fetch()));
		assertEquals("510002/2", numbers(mLog.fetch(2)));
		// A type with no calls gives null, not an empty array.
		assertNull(mLog.fetch(5));
		// A null number lists every incoming call, here types 2 and 0, newest first.
		assertEquals("510002/2 fonup48601234567/0", numbers(mLog.fetchIncomingByNumber(null)));
		// The '%' acts as a wildcard, so %601234567 matches fonup48601234567.
		assertEquals("fonup48601234567/1", numbers(mLog.fetchOutgoingByNumber("%601234567")));
		// The text search also matches the display name Ann, ignoring case.
		assertEquals("510002/2", numbers(mLog.fetch("ann")));
		assertEquals("fonup48601234567/1", numbers(mLog.fetch(1, "601234567")));
		// fetchByTypeAndNumber returns null for the bare 601234567, while fetch(1, "601234567")
		// above finds the call.
		assertNull(mLog.fetchByTypeAndNumber(1, "601234567"));
		// Three distinct numbers are returned, since fonup48601234567 counts once for its two
		// calls.
		assertEquals(3, mLog.getNumbers().length);
	}

	@Test
	public void callsAreRemovedByEntryNumberTypeAndAll() {
		mLog.remove(mLog.fetch(3)[0]);
		// remove drops the single type 3 call, and removeGroup drops the calls grouped with the
		// given entry, here 510002.
		mLog.removeGroup(mLog.fetch(2)[0]);
		assertEquals("fonup48601234567/1 fonup48601234567/0", numbers(mLog.fetch()));
		// Only the type 0 call matching the pattern goes; the type 1 call with the same number
		// stays.
		mLog.remove(0, "fonup48%");
		assertEquals("fonup48601234567/1", numbers(mLog.fetch()));
		call("510002", "Ann", 2, 5);
		mLog.remove("fonup48601234567");
		assertEquals("510002/2", numbers(mLog.fetch()));
		mLog.remove();
		assertEquals(0, mLog.fetch().length);
		call("510002", "Ann", 2, 6);
		// After remove() empties the log, ids start again at 1.
		assertEquals(1, mLog.fetch()[0].getId());
		// Eleven in total: four adds in setUp, then remove, removeGroup, remove by type, add,
		// remove by number, remove all and add.
		assertEquals(11, mChanges);
	}
}
