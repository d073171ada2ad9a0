/*
 * Tests the number registration handler against the test web servers, recording every callback of
 * a proxy state provider in mCalls. stepsAgainstTheServer follows a real exchange: step one sends
 * the SMS, and step two activates with the code taken from the Phone's SMS outbox. Repeated, short
 * and already-assigned requests then give their error callbacks. codesMapToTheirCallbacks feeds
 * raw answers straight to the response handlers. setUp opens the handler with a udid made unique
 * by the nano time.
 */
package com.dalromex.fonup.registration.number;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.settings.SettingsEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.Phone;
import phone.WebServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationHandlerTest {

	private final List<String> mCalls = new CopyOnWriteArrayList<String>();
	private RegistrationHandler mHandler;

	@Before
	public void setUp() {
		WebServers.start();
		IRegistrationStateProvider provider = (IRegistrationStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRegistrationStateProvider.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
						return null;
					}
				});
		mHandler = new RegistrationHandler(RuntimeEnvironment.getApplication(), provider);
		mHandler.open("udid-" + System.nanoTime());
	}

	/** The callbacks until each of these has come, then forgets them. */
	private String until(String... last) throws InterruptedException {
		for (int i = 0; i < 2000 && !mCalls.toString().matches(".*" + String.join(".*", last) + ".*"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		String calls = mCalls.toString();
		mCalls.clear();
		return calls;
	}

	/**
	 * Takes the oldest SMS from the outbox, requires its first field to be FONup, and returns the
	 * last four characters of its text as the code.
	 */
	private String smsCode() {
		String[] sms = Phone.SMS_OUTBOX.poll();
		assertEquals("FONup", sms[0]);
		return sms[1].substring(sms[1].length() - 4);
	}

	@Test
	public void stepsAgainstTheServer() throws Exception {
		mHandler.registerStepOne("601000010", "48", "-1", false);
		assertEquals("[onRegistrationStepOneResponse, onSmsState[true]]", until("StepOne", "onSmsState"));
		// The SMS record matches the number written with a 00 prefix and spaces, but not a
		// different number.
		assertTrue(mHandler.wasSmsSent("0048 601 000 010"));
		assertFalse(mHandler.wasSmsSent("601000011"));
		mHandler.registerStepTwo("601000010", "48", smsCode(), false, "secret1", "jan@mail.example", "00-950");
		// The login is the first argument of onAccountActivated, cut out with a regex. It must be
		// 51 followed by four digits.
		String login = until("StepTwo").replaceAll("^\\[onAccountActivated\\[(51\\d{4}), .*", "$1");
		assertTrue(login, login.matches("51\\d{4}"));

		mHandler.registerStepOne("601000010", "48", "-1", false);
		until("StepOne", "onSmsState");
		// Registering the same number again reports an existing account with the same login.
		mHandler.registerStepTwo("601000010", "48", smsCode(), false, "secret1", "jan@mail.example", "");
		assertTrue(until("StepTwo").startsWith("[onAccountAlreadyExists[" + login + ", "));
		mHandler.registerStepOne("601000010", "48", "-1", false);
		until("StepOne", "onSmsState");
		// This request comes right after the previous one and is refused as too many. The outbox
		// is then emptied of the messages not yet read.
		mHandler.registerStepOne("601000010", "48", "-1", false);
		assertEquals("[onTooManySmsRequests, onRegistrationStepOneResponse]", until("StepOne"));
		Phone.SMS_OUTBOX.clear();

		// A four-digit number is refused as a wrong number.
		mHandler.registerStepOne("1234", "48", "-1", false);
		assertEquals("[onWrongNumberSmsSentError, onRegistrationStepOneResponse]", until("StepOne"));

		// The last boolean asks to change the number. With the stored user name equal to the
		// account's login, the number is already assigned to this user. With another name, it
		// belongs to another account.
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_user_name").setValue(login);
		editor.commit();
		mHandler.registerStepOne("601000010", "48", "-1", true);
		assertEquals("[onAlreadyAssignedNumberError, onRegistrationStepOneResponse]", until("StepOne"));
		editor.get("settings_key_user_name").setValue("someone");
		editor.commit();
		mHandler.registerStepOne("601000010", "48", "-1", true);
		assertEquals("[onAlreadyExistNumberError, onRegistrationStepOneResponse]", until("StepOne"));
	}

	@Test
	public void codesMapToTheirCallbacks() {
		// Each code maps to one callback in order, and 999 falls to the unknown error.
		String[] codes = { "451", "502", "423", "500", "001", "999" };
		for (String code : codes) {
			mHandler.handleStepOneResponseAsCode(code);
		}
		assertEquals("[onBlacklistedNumberSmsSentError, onApiErrorSmsSentError, onBadlyDeactivatedAccount, seServerInternalError, "
				+ "onConnectionError, onUnknownError]", mCalls.toString());
		mCalls.clear();
		// A step-two answer with an empty login is an activation error. A pending SMS state gives
		// onSmsPending, and a failed one gives onSmsState with false.
		mHandler.handleStepTwoResponseAsJson("{\"l\":\"\",\"p\":\"x\"}", "601000012", "48");
		mHandler.onSmsState("s", RegistrationSmsStateChecker.RegistrationSmsState.PENDING);
		mHandler.onSmsState("s", RegistrationSmsStateChecker.RegistrationSmsState.FAILED);
		assertEquals("[onAccountActivationError, onSmsPending, onSmsState[false]]", mCalls.toString());
	}
}
