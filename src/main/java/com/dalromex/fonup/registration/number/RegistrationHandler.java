/*
 * Each public request starts its own thread, builds form parameters, posts them through request
 * and sorts the trimmed body by length: more than three characters is read as JSON, anything else
 * as a numeric status code. mDeviceId, set by open, goes out as "udid" with both steps, so open
 * must be called first. mSmsNumber is the only state shared between the worker threads and callers
 * of wasSmsSent, hence volatile. Both steps end with their final step callback after any outcome
 * callback.
 */
package com.dalromex.fonup.registration.number;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the number registration requests on background threads and reports each outcome through
 * the state provider, from the worker thread; only onCallbackUsed comes on the main thread.
 * Step one asks for the activation code by SMS ("-1") or by a callback ("-2"); an accepted SMS
 * request answers with a session whose SMS state RegistrationSmsStateChecker then follows. Step
 * two sends the code with the new account's data and gets the SIP credentials.
 */
public class RegistrationHandler implements IRegistrationSmsStateChecker {
	/**
	 * Status codes the server may return as the whole body; 1 is the local connection-error code.
	 */
	private final static int REGISTRATION_CALLBACK_STARTED = 201;
	private final static int REGISTRATION_WRONG_NUMBER = 400;
	private final static int REGISTRATION_CALLBACK_USED = 403;
	private final static int REGISTRATION_WRONG_CODE = 405;
	private final static int REGISTRATION_NUMBER_EXISTS = 409;
	private final static int REGISTRATION_NUMBER_ASSIGNED = 410;
	private final static int REGISTRATION_BADLY_DEACTIVATED = 423;
	private final static int REGISTRATION_TOO_MANY_REQUESTS = 429;
	private final static int REGISTRATION_BLACKLISTED_NUMBER = 451;
	private final static int REGISTRATION_INTERNAL_ERROR = 500;
	private final static int REGISTRATION_SMS_API_ERROR = 502;
	private final static int FEEDBACK_OK = 200;
	private final static String WS_REGISTER_NUMBER = VersionManager.VIPPIE_WEB_SERVER + "/numreg.ashx";
	private final static String WS_ACTIVATE_NUMBER = VersionManager.VIPPIE_WEB_SERVER + "/numact.ashx";
	private final static String WS_FEEDBACK = VersionManager.VIPPIE_WEB_SERVER + "/feedback.ashx";
	/**
	 * Every outcome goes here, mostly from worker threads, so implementations must move UI work to
	 * the main thread themselves.
	 */
	private IRegistrationStateProvider stateProvider;
	/**
	 * Created with this handler as its listener, so SMS states come back through onSmsState.
	 */
	private RegistrationSmsStateChecker mSmsStateChecker = new RegistrationSmsStateChecker(this);
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Sent as "udid" by both steps; set only through open.
	 */
	private String mDeviceId;
	/**
	 * Local number of the last SMS request the server accepted.
	 */
	private volatile String mSmsNumber;

	public RegistrationHandler(Context context, IRegistrationStateProvider stateProvider) {
		this.stateProvider = stateProvider;
	}

	/**
	 * Must run before either step, since the id is read when the parameters are built on the
	 * worker thread.
	 */
	public void open(String deviceId) {
		mDeviceId = deviceId;
	}

	/**
	 * Stops following the SMS state; later requests still work.
	 */
	public void close() {
		mSmsStateChecker.stop();
	}

	/**
	 * True when an activation SMS was requested for this number, typed with or without its
	 * country code or trunk zero.
	 */
	public boolean wasSmsSent(String number) {
		// Read once into a local, so the null check and endsWith see the same value even if
		// another thread records a new number meanwhile.
		String smsNumber = mSmsNumber;
		// Non-digits are dropped before comparing: with "501234567" recorded, "+48 501 234 567"
		// becomes "48501234567", which ends with it, so the result is true.
		return smsNumber != null && number.replaceAll("\\D", "").endsWith(smsNumber);
	}

	public void registerStepOne(final String number, final String countryPrefix, final String createCode,
			final boolean isPhoneNumberAdd) {
		// A new thread per request, so two quick calls run at the same time and their callbacks
		// may arrive in either order.
		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = createNumberParameters(number, countryPrefix, isPhoneNumberAdd);
				// The "code" parameter is sent only in step one; step two sends its code as "ac".
				nameValuePairs.add(new BasicNameValuePair("code", createCode));
				Log.d("RegistrationHandler: number registration " + countryPrefix + " " + number + " " + createCode);
				// Never null: request turns a missing body or a failure into "001", trimmed.
				String response = request(nameValuePairs, WS_REGISTER_NUMBER);
				// longer than a numeric code means the json of an accepted sms request
				if (response.length() > 3) {
					handleStepOneResponseAsJson(response, number);
				} else {
					// A connection failure lands here: "001" has three characters, and parseCode
					// gives 1, which handleCommonCode reports as onConnectionError.
					handleStepOneResponseAsCode(response);
				}
				// Sent after every outcome, including errors and an accepted SMS whose state is
				// still being followed.
				stateProvider.onRegistrationStepOneResponse();
			}
		};
		t.start();
	}

	/**
	 * {"s":"<session id>"}: the SMS is on its way.
	 */
	protected void handleStepOneResponseAsJson(String response, String number) {
		try {
			// getString throws when "s" is missing, so a JSON body without a session counts as an
			// unknown error and starts no state checks.
			String sessionId = new JSONObject(response).getString("s");
			// Recorded only once the server has accepted the request, so wasSmsSent never matches
			// a refused number.
			mSmsNumber = number;
			mSmsStateChecker.start(sessionId);
		} catch (JSONException e) {
			Log.d("RegistrationHandler: step one error or not a JsonObject " + response);
			stateProvider.onUnknownError();
		}
	}

	protected void handleStepOneResponseAsCode(String response) {
		int response_code = parseCode(response);
		// Codes checked here override the shared meaning: 429 in step one means too many SMS
		// requests, while handleCommonCode would report too many code attempts.
		switch (response_code) {
		case REGISTRATION_CALLBACK_STARTED:
			stateProvider.onCallbackStarted();
			break;
		case REGISTRATION_CALLBACK_USED:
			// the provider shows a dialog here, so this one comes on the main thread
			mMainHandler.post(new Runnable() {
				public void run() {
					stateProvider.onCallbackUsed();
				}
			});
			break;
		case REGISTRATION_TOO_MANY_REQUESTS:
			stateProvider.onTooManySmsRequests();
			break;
		case REGISTRATION_BLACKLISTED_NUMBER:
			stateProvider.onBlacklistedNumberSmsSentError();
			break;
		case REGISTRATION_SMS_API_ERROR:
			stateProvider.onApiErrorSmsSentError();
			break;
		default:
			handleCommonCode(response_code);
			break;
		}
	}

	@Override
	public void onSmsState(String sessionId, RegistrationSmsStateChecker.RegistrationSmsState state) {
		// sessionId is ignored; every reported state is treated as the current registration's.
		switch (state) {
		case SENT:
			stateProvider.onSmsState(true);
			break;
		case PENDING:
			stateProvider.onSmsPending();
			break;
		case FAILED:
			stateProvider.onSmsState(false);
			break;
		}
	}

	public void registerStepTwo(final String number, final String countryPrefix, final String code,
			final boolean isPhoneNumberAdd, final String password, final String email, final String zip) {
		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = createNumberParameters(number, countryPrefix, isPhoneNumberAdd);
				nameValuePairs.add(new BasicNameValuePair("ac", code));
				nameValuePairs.add(new BasicNameValuePair("up", password));
				nameValuePairs.add(new BasicNameValuePair("em", email));
				nameValuePairs.add(new BasicNameValuePair("zip", zip));
				Log.d("RegistrationHandler: number activation " + countryPrefix + " " + number);
				String response = request(nameValuePairs, WS_ACTIVATE_NUMBER);
				// Same length split as step one; a JSON body goes to handleStepTwoResponseAsJson,
				// which reports every failure itself.
				if (response.length() > 3) {
					handleStepTwoResponseAsJson(response, number, countryPrefix);
				} else {
					handleCommonCode(parseCode(response));
					// every failure lets the user send the code again
					stateProvider.onAccountActivationError();
				}
				// Always last, after the success or error callbacks above.
				stateProvider.onRedistrationStepTwoResponse();
			}
		};
		t.start();
	}

	/**
	 * {"l":"<sip login>","p":"<sip password>","e":1}; "e" is 1 when the number already had an
	 * account. The local number is passed on as the last argument.
	 */
	protected void handleStepTwoResponseAsJson(String response, String number, String countryPrefix) {
		try {
			JSONObject jObj = new JSONObject(response);
			String sipLogin = jObj.getString("l");
			String sipPassword = jObj.getString("p");
			// Both credentials must be non-empty; otherwise control falls past the return to
			// onAccountActivationError.
			if (!"".equals(sipLogin) && !"".equals(sipPassword)) {
				// A missing or non-numeric "e" reads as 0, so without the flag the account counts
				// as new.
				if (jObj.optInt("e") == 1) {
					stateProvider.onAccountAlreadyExists(sipLogin, sipPassword, countryPrefix, number);
				} else {
					stateProvider.onAccountActivated(sipLogin, sipPassword, countryPrefix, number);
				}
				return;
			}
		} catch (JSONException e) {
			Log.d("RegistrationHandler: step two error or not a JsonObject " + response);
			// A malformed body reports onUnknownError and then, falling through,
			// onAccountActivationError as well.
			stateProvider.onUnknownError();
		}
		stateProvider.onAccountActivationError();
	}

	/**
	 * Reports "we never got the code"; the answer "200" means the report was taken.
	 */
	public void doNeverGot(final String prefixPlusNumber, final String udid, final String email) {
		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("os", VersionManager.PLATFORM_NAME));
				nameValuePairs.add(new BasicNameValuePair("nr", prefixPlusNumber));
				nameValuePairs.add(new BasicNameValuePair("udid", udid));
				nameValuePairs.add(new BasicNameValuePair("em", email));
				String response = request(nameValuePairs, WS_FEEDBACK);
				// Only a body of exactly 200 counts; a failed request gives "001", which parses to
				// 1, and reports false.
				stateProvider.onFeedbackSent(parseCode(response) == FEEDBACK_OK);
			}
		};
		t.start();
	}

	/**
	 * Outcomes both steps share. Unknown codes give onUnknownError.
	 */
	private void handleCommonCode(int response_code) {
		switch (response_code) {
		case REGISTRATION_WRONG_CODE:
			stateProvider.onWrongAuthorizationCode();
			break;
		case REGISTRATION_TOO_MANY_REQUESTS:
			stateProvider.onTooManyAuthorizationAttempts();
			break;
		case REGISTRATION_WRONG_NUMBER:
			stateProvider.onWrongNumberSmsSentError();
			break;
		case REGISTRATION_NUMBER_EXISTS:
			stateProvider.onAlreadyExistNumberError();
			break;
		case REGISTRATION_NUMBER_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		case REGISTRATION_BADLY_DEACTIVATED:
			stateProvider.onBadlyDeactivatedAccount();
			break;
		case REGISTRATION_INTERNAL_ERROR:
			stateProvider.seServerInternalError();
			break;
		// 1 is what request's "001" parses to, so a failed or empty request always reaches this
		// case.
		case 1:
			stateProvider.onConnectionError();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
	}

	/**
	 * Adding a number to an existing account also names that account.
	 */
	private List<NameValuePair> createNumberParameters(String number, String countryPrefix, boolean isPhoneNumberAdd) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
		nameValuePairs.add(new BasicNameValuePair("os", VersionManager.PLATFORM_NAME));
		nameValuePairs.add(new BasicNameValuePair("nr", number));
		nameValuePairs.add(new BasicNameValuePair("cc", countryPrefix));
		nameValuePairs.add(new BasicNameValuePair("udid", mDeviceId));
		nameValuePairs.add(new BasicNameValuePair("add", isPhoneNumberAdd ? "1" : "0"));
		if (isPhoneNumberAdd) {
			nameValuePairs.add(new BasicNameValuePair("un", VippieApplication.getSettings().getUserName()));
		}
		return nameValuePairs;
	}

	/**
	 * A null or empty body, or a failed request, gives "001", the connection-error code.
	 */
	private String request(List<NameValuePair> nameValuePairs, String url) {
		String response;
		try {
			// Any exception, not just an I/O one, is logged and treated like an empty body.
			response = new FastPostHttp().request(nameValuePairs, url);
		} catch (Exception e) {
			Log.e("RegistrationHandler: request failed " + url, e);
			response = null;
		}
		if (StringUtils.isNullOrEmpty(response)) {
			response = "001";
		}
		// Trimmed so a code followed by a newline still parses and its length is counted without
		// whitespace.
		return response.trim();
	}

	/**
	 * 0 when the body is not an integer.
	 */
	private int parseCode(String response) {
		try {
			// A 0 matches no status, so handleCommonCode turns it into onUnknownError and
			// doNeverGot into false.
			return Integer.parseInt(response);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
