/*
 * Feeds server answers straight into the private response handler of RatesProvider by reflection
 * and checks the call and SMS rate lists it passes to its listener. parse() writes each list as
 * "country=rate;" entries, so the tests compare plain strings, including for malformed, non-JSON
 * and missing answers.
 */
package com.dalromex.fonup.features.rates;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RatesProviderTest {

	/**
	 * Set by the listener; parse() reads it right after the invoke, so the handler has to call the
	 * listener before it returns.
	 */
	private RateEntries mEntries;

	/** The provider's handling of the server's answer (null when the request failed). */
	private String[] parse(String response) throws Exception {
		RatesProvider provider = new RatesProvider(RuntimeEnvironment.getApplication());
		provider.setRatesProvider(new IRatesProvider() {
			public void onRates(RateEntries entries) {
				mEntries = entries;
			}
		});
		// Found by name at run time, so renaming handleResponse breaks these tests only when they
		// run.
		Method handle = RatesProvider.class.getDeclaredMethod("handleResponse", String.class);
		handle.setAccessible(true);
		handle.invoke(provider, response);
		StringBuilder calls = new StringBuilder();
		for (RateEntry e : mEntries.getCallRatesList()) {
			calls.append(e.getCountry()).append('=').append(e.getRate()).append(';');
		}
		StringBuilder sms = new StringBuilder();
		for (RateEntry e : mEntries.getSmsRatesList()) {
			sms.append(e.getCountry()).append('=').append(e.getRate()).append(';');
		}
		return new String[] { calls.toString(), sms.toString() };
	}

	@Test
	public void malformedAnswersEndTheParsing() throws Exception {
		// The second call entry has no "r", so parsing stops there: entry C is dropped, and the
		// SMS list after it stays empty.
		String[] rates = parse("{\"cr\":[{\"d\":\"A\",\"r\":\"1\"},{\"d\":\"B\"},{\"d\":\"C\",\"r\":\"3\"}],\"sr\":[{\"d\":\"S\",\"r\":\"2\"}]}");
		// The rate is shown with its currency sign in front, so a rate of "1" becomes the sign
		// followed by 1.
		assertEquals("A=z\u0142" + "1;", rates[0]);
		assertEquals("", rates[1]);
		// Both an HTML page and an answer without "cr" give an empty call list rather than an
		// error.
		assertEquals("", parse("<h1>404</h1>")[0]);
		assertEquals("", parse("{\"sr\":[]}")[0]);
	}

	@Test
	public void noAnswerGivesEmptyListsAndAToast() throws Exception {
		String[] rates = parse(null);
		assertEquals("", rates[0] + rates[1]);
		// The toast is posted to the main looper, so the looper is run before checking for it.
		ShadowLooper.idleMainLooper();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(ShadowToast.showedToast(app.getString(com.dalromex.fonup.R.string.registration_problem_with_internet_connection)));
	}
}
