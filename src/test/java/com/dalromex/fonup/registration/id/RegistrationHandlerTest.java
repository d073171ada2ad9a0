/*
 * Tests the ID registration handler against a proxy state provider that records every callback in
 * mCalls as its name plus its arguments, so a test can compare the whole sequence as one string.
 * One test sends a real sign-up to the test web servers, waits for it to end, then feeds raw
 * answers straight to the response handlers. The other feeds login replies that are not a JSON
 * account.
 */
package com.dalromex.fonup.registration.id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import phone.WebServers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegistrationHandlerTest {

	/**
	 * Copy-on-write, because the sign-up's callbacks arrive while the test thread is polling the
	 * list.
	 */
	private final List<String> mCalls = new CopyOnWriteArrayList<String>();

	private RegistrationHandler handler() {
		IRegistrationStateProvider provider = (IRegistrationStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRegistrationStateProvider.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// A method called without arguments is recorded by its name alone. Every
						// call returns null, so no provider answer steers the handler.
						mCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
						return null;
					}
				});
		return new RegistrationHandler(RuntimeEnvironment.getApplication(), provider);
	}

	@Test
	public void theServersAnswersMapToTheirCallbacks() throws Exception {
		WebServers.start();
		RegistrationHandler handler = handler();
		// The e-mail has no @, so the expected list shows start, then onWrongEmail with that
		// value, then onEnd.
		handler.register("ola2000", "secret1", "ola.mail.example");
		// Waits at most 2000 × 10 ms, about 20 seconds, for onEnd.
		for (int i = 0; i < 2000 && !mCalls.contains("onEnd"); i++) {
			Thread.sleep(10);
		}
		// Each direct call adds one callback and an onEnd. A create code of 001 is a connection
		// error and an empty one is unknown. JSON with an empty password is a wrong user or
		// password, and JSON without a password is unknown. A login code of 001 is a connection
		// error and 500 is unknown.
		handler.handleCreateResponseAsCode("001", "ola2000", "secret1", "ola@mail.example");
		handler.handleCreateResponseAsCode("", "ola2000", "secret1", "ola@mail.example");
		handler.handleLoginResponseAsJson("{\"l\":\"ola2000\",\"p\":\"\"}", "ola2000", "secret1", "48", false);
		handler.handleLoginResponseAsJson("{\"l\":\"ola2000\"}", "ola2000", "secret1", "48", false);
		handler.handleLoginResponseAsCode("001", "ola2000", "secret1", "48");
		handler.handleLoginResponseAsCode("500", "ola2000", "secret1", "48");
		assertEquals("[start, onWrongEmail[ola.mail.example], onEnd, onConnectionError, onEnd, onUnknownError, onEnd, onWrongUserPass, onEnd, "
				+ "onUnknownError, onEnd, onConnectionError, onEnd, onUnknownError, onEnd]", mCalls.toString());
	}

	@Test
	public void aLoginReplyThatIsNoAccountIsAFailure() {
		RegistrationHandler handler = handler();
		handler.handleLoginResponseAsJson("<html>Service Unavailable</html>", "ola2000", "secret1", "48", false);
		handler.handleLoginResponseAsJson("406\n", "ola2000", "secret1", "48", false);
		assertEquals("[onUnknownError, onEnd, onUnknownError, onEnd]", mCalls.toString());
	}
}
