/*
 * Sends ID registration and login requests as POSTed form parameters, each on a new background
 * thread, and reports the server's reply through the IRegistrationStateProvider given to the
 * constructor. Each path builds its name/value list, posts it with FastPostHttp, and replaces a
 * null, empty or failed reply with "001" before passing it to a handler. Numeric replies are
 * parsed and mapped by a switch onto provider callbacks: 1 means a connection error, and any
 * unparsable or unlisted code means an unknown error. A login reply longer than three characters
 * is instead read as a JSON object that holds the account credentials. Every handler calls one
 * outcome callback and then onEnd(). When a handler is reached through register or
 * loginWithVippieIdFP, these callbacks run on that worker thread.
 */
package com.dalromex.fonup.registration.id;

import android.content.Context;

import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationHandler {
	/**
	 * Server reply codes compared in the switch statements. 201 is the only registration reply
	 * that leads to onWaitingForActivation; the others select specific error callbacks. Code 1 is
	 * not listed here because it is produced locally by handleResponseAsError.
	 */
	private final static int REGISTRATION_VIPPIE_ID_USED = 408;
	private final static int REGISTRATION_EMAIL_USED = 409;
	private final static int REGISTRATION_INVALID_LOGIN = 406;
	private final static int REGISTRATION_NOT_ACTIVATED = 445;
	private final static int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
	private final static int REGISTRATION_WRONG_EMAIL = 410;
	/**
	 * Endpoint posted to by register; the login endpoint below is used only by
	 * loginWithVippieIdFP.
	 */
	private String WS_REGISTER_VIPPIE_ID = "https://wa.voiceservice.example//register.ashx";
	private String WS_LOGIN_VIPPIE_ID = "https://wa.voiceservice.example//authorize.ashx";
	private Context mContext;
	/*
	 * callbacks for ui actions during registration process
	 */
	private IRegistrationStateProvider stateProvider;

	public RegistrationHandler(Context context,
			IRegistrationStateProvider stateProvider) {
		mContext = context;
		this.stateProvider = stateProvider;
	}

	/**
	 * process register
	 */
	public void register(final String vippieId, final String pass,
			final String email) {
		// Every call starts a new thread, so two quick calls send two requests and deliver two
		// sets of callbacks.
		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = createRegistrationParameters(
						vippieId, pass, email);

				Log.d("RegistrationHandler: id registration " + vippieId);

				// start() fires before the request is sent. The handler's onEnd() pairs with it on
				// every outcome, errors included.
				stateProvider.start();

				String response;
				FastPostHttp httpPoster = new FastPostHttp(); // POST by fastPOST

				try {
					response = httpPoster.request(nameValuePairs,
							WS_REGISTER_VIPPIE_ID);
					// A null or empty body is treated like a thrown exception. Both become "001",
					// which the handler parses as 1 and reports through onConnectionError.
					if(StringUtils.isNullOrEmpty(response)){
						response=handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending registration by id request ", e);
					response = handleResponseAsError();
				}
				handleCreateResponseAsCode(response, vippieId, pass, email);
			}
		};
		t.start();
	}

	/**
	 * handle register as code
	 * 
	 * @param response
	 * @param vippieId
	 * @param pass
	 * @param email
	 */
	protected void handleCreateResponseAsCode(String response, String vippieId,
			String pass, String email) {
		// Stays 0 when the reply is not an integer (for example "abc"), which falls to the default
		// branch and onUnknownError. A reply of "409" parses to 409 and calls onUsedEmail with the
		// email that was submitted.
		int response_code = 0;
		try {
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (response_code) {
		case REGISTRATION_WAITING_FOR_ACTIVATION:
			stateProvider.onWaitingForActivation(vippieId, pass);
			break;
		case REGISTRATION_EMAIL_USED:
			stateProvider.onUsedEmail(email);
			break;
		case REGISTRATION_VIPPIE_ID_USED:
			stateProvider.onUsedVippieId(vippieId);
			break;
		case REGISTRATION_WRONG_EMAIL:
			stateProvider.onWrongEmail(email);
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
		stateProvider.onEnd();

	}

	/**
	 * response used when the request fails, parsed as connection error code
	 */
	private String handleResponseAsError() {
		// This value is three characters long, so loginWithVippieIdFP's length check sends it to
		// the code handler rather than the JSON one. Integer.parseInt("001") yields 1, the
		// connection-error case in both switch statements.
		return "001";
	}

	/**
	 * create registration parameters
	 * 
	 * @param vippieId
	 * @param pass
	 * @param email
	 */
	protected List<NameValuePair> createRegistrationParameters(String vippieId,
			String pass, String email) {
		List<NameValuePair> nameValuePairs;
		// Capacity 5 matches the five pairs added. "os" and "code" are fixed values sent with
		// every registration, and the ID, password and email go in "un", "up" and "em".
		nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("un", vippieId));
		nameValuePairs.add(new BasicNameValuePair("up", pass));
		nameValuePairs.add(new BasicNameValuePair("em", email));
		nameValuePairs.add(new BasicNameValuePair("code", "-3"));
		return nameValuePairs;
	}

	/**
	 * login with vippie id
	 */
	public void loginWithVippieIdFP(final String vippieId, final String pass,
			final String countryCode, final boolean balanceType) {
		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs;
				nameValuePairs = createloginParameters(vippieId, pass);

				Log.d("RegistrationHandler: id login " + vippieId);

				// FastPOST by POST
				String response;
				FastPostHttp httpPoster = new FastPostHttp();
				try {
					// The reply decides the handler. "406" and "445" are three characters and go
					// to handleLoginResponseAsCode. A body such as {"l":"x","p":"y"} is longer and
					// goes to the five-argument JSON handler, which forwards balanceType to
					// onAccount. Any reply of four or more characters that is not a JSON object
					// ends as onUnknownError.
					response = httpPoster.request(nameValuePairs,
							WS_LOGIN_VIPPIE_ID);
					if(StringUtils.isNullOrEmpty(response)){
						response = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending login by id request ", e);
					response = handleResponseAsError();
				}
				// longer than a numeric code means a json response
				if (response.length() > 3)
					handleLoginResponseAsJson(response, vippieId, pass,
							countryCode,balanceType);
				else
					handleLoginResponseAsCode(response, vippieId, pass,
							countryCode);

			}
		};
		t.start();

	}

	/**
	 * handle if response from server is json encoded
	 * 
	 * @param response
	 * @param vippieId
	 * @param pass
	 */
	protected void handleLoginResponseAsJson(final String response,
			final String vippieId, final String pass,
			final String countryCode) {
		// Parses the same way as the five-argument overload below, but calls the onAccount variant
		// that takes no balanceType.
		String sipLogin, sipPassword;

		try {
			JSONObject jObj = new JSONObject(response);
			sipLogin = jObj.getString("l");
			sipPassword = jObj.getString("p");

			// Both values must be non-empty. A reply that holds the keys with empty strings is
			// reported as a wrong user or password, not as an error.
			if (!"".equals(sipLogin) && !"".equals(sipPassword)) {
				stateProvider.onAccount(sipLogin, sipPassword, countryCode,
						vippieId);
			} else {
				stateProvider.onWrongUserPass();
			}
		} catch (JSONException e) {
			Log.d("Registration Activity login id: error or not a JsonObject "
					+ response, e);
			stateProvider.onUnknownError();
		}
		stateProvider.onEnd();
	}

	/**
	 * handle if response from server is json encoded
	 * 
	 * @param response
	 * @param vippieId
	 * @param pass
	 */
	protected void handleLoginResponseAsJson(final String response,
			final String vippieId, final String pass,
			final String countryCode,boolean balanceType) {
		String sipLogin, sipPassword;

		// A missing "l" or "p" key also throws JSONException. Such a body, like any reply that is
		// not JSON, counts as an unknown error.
		try {
			JSONObject jObj = new JSONObject(response);
			sipLogin = jObj.getString("l");
			sipPassword = jObj.getString("p");
			

			// countryCode and balanceType are not inspected here; they are only forwarded to
			// onAccount with the credentials and vippieId.
			if (!"".equals(sipLogin) && !"".equals(sipPassword)) {
				stateProvider.onAccount(sipLogin, sipPassword, countryCode,
						vippieId,balanceType);
			} else {
				stateProvider.onWrongUserPass();
			}
		} catch (JSONException e) {
			Log.d("Registration Activity login id: error or not a JsonObject "
					+ response, e);
			stateProvider.onUnknownError();
		}
		// Runs after either branch, including the JSONException path, so the provider always sees
		// the end of the login.
		stateProvider.onEnd();
	}

	/**
	 * handle if response from server is code (numbers)
	 * 
	 * @param response
	 * @param vippieId
	 * @param pass
	 */
	protected void handleLoginResponseAsCode(String response, String vippieId,
			String pass, String countryCode) {
		// As in registration, an unparsable reply leaves 0 and ends as onUnknownError. Only 406,
		// 445 and the locally produced 1 have their own callbacks.
		int response_code = 0;
		try {
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (response_code) {
		case REGISTRATION_INVALID_LOGIN:
			stateProvider.onWrongUserPass();
			break;
		case REGISTRATION_NOT_ACTIVATED:
			stateProvider.onNotActivated();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
		stateProvider.onEnd();

	}

	/**
	 * create login parameters
	 * 
	 * @param vippieId
	 * @param pass
	 */
	protected List<NameValuePair> createloginParameters(String vippieId,
			String pass) {
		List<NameValuePair> nameValuePairs;
		// Login sends only the ID and the password, without the "os", "em" and "code" fields that
		// registration adds.
		nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("un", vippieId));
		nameValuePairs.add(new BasicNameValuePair("up", pass));
		return nameValuePairs;
	}
}
