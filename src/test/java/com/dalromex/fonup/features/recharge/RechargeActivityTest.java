/*
 * Checks the balance and recharge screen: its balance and offers, its rates by country, promo
 * codes, purchases through the payment stub, and the refusals when SIP registration or billing is
 * missing. registered() is the common start that other test classes share as well: it takes a new
 * number through registration and returns the phone on the dialer. Tests that change static
 * harness answers (the SIP registration code, the store page, the payment answers) restore them in
 * finally so later tests see the defaults.
 */
package com.dalromex.fonup.features.recharge;

import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.payment.ConstantsUtils;
import com.dalromex.fonup.payment.google.GooglePaymentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import phone.Phone;
import phone.ShadowPJSIPWrapper;
import phone.WebServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

	/** A number registers as a new user does (the server's SMS brings the code): the dialer shows and SIP registers. */
	public static Phone registered(String number) {
		Phone phone = Phone.start();
		phone.act("select registration_country_spiner 158");
		phone.act("type registration_phone_number_value " + number);
		phone.act("tap registration_register_button");
		// button1 is the positive button of an Android alert dialog, so each of these taps
		// confirms the dialog that has just opened.
		phone.act("tap button1");
		phone.act("type user_password_value secret1");
		phone.act("type user_password2_value secret1");
		phone.act("type email_value jan@mail.example");
		phone.act("type zip_value 00950");
		phone.act("tap registration_send_code_button");
		phone.act("tap button1");
		return phone;
	}

	/**
	 * Walks the spinner's entries until one contains "[iso]", selects that position and returns
	 * the screen the selection produced.
	 */
	private static String selectCountry(Phone phone, String iso) {
		Spinner spinner = (Spinner) phone.find("rates_country_spiner");
		int position = 0;
		while (!spinner.getAdapter().getItem(position).toString().contains("[" + iso + "]")) {
			position++;
		}
		return phone.act("select rates_country_spiner " + position);
	}

	@Test
	public void showsBalanceAmountsAndRatesAndAPurchaseEndsUnpaid() {
		Phone phone = registered("601700001");
		String screen = phone.act("tap dialpad_btn_balance");
		// A new user starts with a balance of 0.00 and sees the offers.
		assertTrue(screen, screen.contains("recharge_balance TextView \"z\u0142" + "0.00\"") && screen.contains("offers TextView"));
		assertTrue(screen.contains("recharge_row_value TextView \"10\"") && screen.contains("recharge_row_value TextView \"50\""));
		// Without a plan the plans row is not shown.
		assertFalse(screen.contains("row_plans"));
		screen = selectCountry(phone, "PL");
		assertTrue(screen, screen.contains("label TextView \"Poland\"") && screen.contains("rates_call_rates TextView") && screen.contains("rates_sms_rates TextView"));
		// The rate row directly follows its country row, as the newline and indent in the expected
		// text require.
		assertTrue(screen.contains("rates_row_country TextView \"Poland mobile\"\n  rates_row_rate TextView \"z\u0142" + "0.09\""));
		screen = selectCountry(phone, "AF");
		// A country without rates hides the rate sections altogether.
		assertFalse(screen.contains("rates_call_rates"));

		// Row #1 is the second offer, product recharge.20; the payment stub answers CANCELED,
		// which the screen shows as a toast.
		assertTrue(phone.act("tap recharge_row#1").contains("toast: Google Play: unique.packagename.recharge.20 CANCELED"));
		// Only the most recent log entry under the tag is checked, so earlier entries do not
		// matter.
		assertEquals("RechargeActivity: Purchase finished with state: CANCELED", ShadowLog.getLogsForTag("fonup").get(ShadowLog.getLogsForTag("fonup").size() - 1).msg);

		assertTrue(phone.act("tap row_numbers").contains("text1 TextView \"4822"));
	}

	@Test
	public void aPromoCodeIsAcceptedOnceAndCredited() {
		Phone phone = registered("601700002");
		phone.act("tap dialpad_btn_balance");
		phone.act("tap row_promo_codes");
		phone.act("type promo_code_value fonup10");
		String screen = phone.act("tap promo_code_ok");
		// An accepted code closes the dialog, so its field is gone from the screen.
		assertTrue(screen, screen.contains("toast: Code accepted") && !screen.contains("promo_code_value"));
		phone.act("tap row_promo_codes");
		phone.act("type promo_code_value FONUP10");
		screen = phone.act("tap promo_code_ok");
		// The same code in another case is refused: the field shows the error and the dialog stays
		// open.
		assertTrue(screen, screen.contains("promo_code_value EditText \"[Incorrect code]\"") && screen.contains("promo_code_ok Button"));
		phone.act("back");
		// Two backs lead back to the dialer, whose balance button now shows the 10.00 credited
		// once.
		assertTrue(phone.act("back").contains("dialpad_btn_balance Button \"z\u0142" + "10.00\""));
	}

	@Test
	public void aPromoCodeIsNotAcceptedWhenTheRequestFails() {
		Phone phone = registered("601700005");
		phone.act("tap dialpad_btn_balance");
		phone.act("tap row_promo_codes");
		phone.act("type promo_code_value FONUP20");
		// The current page is taken first so the finally block can put it back.
		Map<String, WebServers.Page> pages = ReflectionHelpers.getStaticField(WebServers.class, "PAGES");
		WebServers.Page store = pages.get("store.ashx");
		// A page that throws stands for a failed store request.
		WebServers.page("store.ashx", new WebServers.Page() {
			public String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception {
				throw new Exception("the store is down");
			}
		});
		try {
			String screen = phone.act("tap promo_code_ok");
			assertTrue(screen, screen.contains("toast: Server error, try again later") && screen.contains("promo_code_ok Button"));
		} finally {
			WebServers.page("store.ashx", store);
		}
	}

	@Test
	public void refusedWithoutSipRegistrationOrBilling() {
		// Registration answered with 403 leaves the app unregistered, so the balance screen
		// refuses and its dialog leads back to the dialer.
		ShadowPJSIPWrapper.registers(403);
		try {
			Phone phone = registered("601700003");
			assertTrue(phone.act("tap dialpad_btn_balance").contains("You are not registered to the server"));
			assertTrue(phone.act("tap button1").contains("== com.dalromex.fonup.dialer.DialerActivity"));
			ShadowPJSIPWrapper.registers(200);
			// Registering again with 200 and settling gives a registered phone, so the next
			// refusal comes from billing alone.
			VippieApplication.register();
			phone.settle();
			GooglePaymentsProvider.setAnswers(false, ConstantsUtils.PurchaseState.CANCELED);
			assertTrue(phone.act("tap dialpad_btn_balance").contains("Cannot connect to Google Play. Please try again later."));
			assertTrue(phone.act("tap button1").contains("== com.dalromex.fonup.dialer.DialerActivity"));
		} finally {
			// Restores the default of billing being available.
			GooglePaymentsProvider.setAnswers(true, ConstantsUtils.PurchaseState.CANCELED);
		}
	}

	@Test
	public void aSubscriptionSeesOnlyRates() {
		Phone phone = registered("601700004");
		// The hide_balance preference turns the screen into a rates-only screen titled Rates.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_balance", true).commit();
		String screen = phone.act("tap dialpad_btn_balance");
		assertTrue(screen, screen.contains("recharge_title TextView \"Rates\""));
		assertFalse(screen.contains("recharge_balance") || screen.contains("offers") || screen.contains("row_numbers") || screen.contains("row_promo_codes"));
		assertTrue(selectCountry(phone, "GB").contains("United Kingdom mobile"));
	}

	@Test
	public void productIdsCarryTheWholeAmount() {
		// The product id keeps only the whole part of the amount: 9.99 gives recharge.9.
		assertEquals("unique.packagename.recharge.9", new RechargeAmount(9.99, "d").getProductId());
		RechargeAmount gift = new RechargeAmount(null, "Gift");
		// With no amount, the name itself is used as the product id and the amount stays null.
		assertEquals("Gift", gift.getProductId());
		assertNull(gift.getAmount());
	}
}
