/*
 * Checks the rate lookup screen for a phone registered through RechargeActivityTest.registered. A
 * full international number shows a per-minute price, and a number that cannot be rated shows the
 * connection error text in the same result view.
 */
package com.dalromex.fonup.dialer;

import com.dalromex.fonup.features.recharge.RechargeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckrateActivityTest {

	@Test
	public void showsTheRateOfTheTypedNumber() {
		Phone phone = RechargeActivityTest.registered("601700021");
		phone.act("tap dialer_bottom_checkrate");
		phone.act("type checkrate_number +48 501 234 567");
		String screen = phone.act("tap checkrate_button");
		// The currency symbol is written as a Unicode escape, so the expected text does not depend
		// on the encoding of the source file.
		assertTrue(screen, screen.contains("checkrate_result TextView \"z\u0142" + "0.09/min\""));
		// A short number typed over the previous one gives the connection error, not a price.
		phone.act("type checkrate_number 999");
		assertTrue(phone.act("tap checkrate_button").contains("checkrate_result TextView \"Problem with the internet connection\""));
	}
}
