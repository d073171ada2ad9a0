/*
 * Lets a user with an existing account sign in, and also handles activation links. If the user is
 * already registered, onCreate sends them straight to the dialer. Otherwise it wires the views,
 * builds a RegistrationHandler around an anonymous IRegistrationStateProvider, and fills the
 * fields from the intent's extras. The login button passes the credentials and the chosen country
 * prefix to the handler. The handler's callbacks post toasts or the existing-account dialog to the
 * main thread through mHandler. An intent's code parameter is POSTed on a background thread, and
 * the reply appears as a toast.
 */
package com.dalromex.fonup.registration.id;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.DialerTabsActivity;
import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.registration.BaseRegistrationActivity;
import com.dalromex.fonup.registration.PhoneNumberUtil;
import com.dalromex.fonup.sip.PhoneNumberVippie;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.widget.DefocusableEditText;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Login screen for an existing ID. Any intent carrying data, at first creation or delivered later,
 * also triggers a POST of its "code" query parameter as an activation request.
 */
public class LoginActivity extends BaseRegistrationActivity {
	
		private static final int CODE_OK = 200;
		private static final int INVALID_PARAMETER= 400;
		private static final int INVALID_CODE = 405;
		private static final int INTERNAL_ERROR = 500;
		
		/**
		 * Endpoint for the activation POST; the code travels in the form field "ac".
		 */
		protected static final String AUTHORISATION_LINK = "https://activation.example//aa.ashx";
	
	/**
	 * Extra keys read by setUserFromIntent. RegistrationActivity.startLoginByVippie writes the
	 * same keys as string literals, so renaming one side stops the fields being prefilled.
	 */
	public static final String		USER_ID				= "user_id";

	public static final String		USER_PASSWROD		= "user_password";

	public static final String		COUNTRY_POSITION	= "country_position";

	/**
	 * Query parameter of the incoming link whose value is sent as the activation code.
	 */
	public static final String HTTP_QUERY_CODE = "code";

	private LinearLayout			mLoginBtn;

	private DefocusableEditText		mUsername;

	private DefocusableEditText		mPassword;

	private RegistrationHandler		mRegistrationHandler;

	private TableRow				mRegisterId;

	private TextView				modeText;

	private TextView				mRegisterIdText;

	private RadioGroup				mRadioType;

	private RadioButton				mRadioPrepaid, mRadioAbo;

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_login;
	}

	@Override
	protected void initCountriesSpiner() {
		// Uses this package's adapter, whose spinner rows inflate the login-by-ID layout, instead
		// of the base adapter.
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings settings = VippieApplication.getSettings();
		// An already registered user never sees this screen: the dialer is started and this
		// activity finishes, so none of the view setup below runs.
		if (settings.isRegistered()) {
			Intent intent = new Intent(this, DialerTabsActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Order matters: setUserFromIntent writes into the views that setupLoginComponent
			// looks up first.
			setupLoginComponent();
			setupRegistrationHandler();
			setUserFromIntent(getIntent());
			// Runs only on a fresh start. After recreation, for example on rotation, getIntent
			// returns the same intent, and the activation POST would otherwise be sent a second
			// time.
			if (savedInstanceState == null) {
				handleRegistrationURL(getIntent());
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the running instance is reused for a new link, onCreate does not run again, so the
		// link is handled here.
		handleRegistrationURL(intent);
	}

	private void handleRegistrationURL(Intent intent) {
		// Intents without data, such as a plain launcher start, post nothing. A link that lacks
		// the code parameter still posts, with a null code.
		Uri data = intent.getData();
		if (data != null) {
			String query = data.getQueryParameter(HTTP_QUERY_CODE);
			makeHttpPostAuthorisation(query);
		}
	}

	private void makeHttpPostAuthorisation(final String query) {
 		// Runs on its own thread because Android forbids network I/O on the main thread; the
 		// result goes back through handleAuthorisationResponse.
 		new Thread() {
			@Override
			public void run() {
				// Stays null when the request throws; handleAuthorisationResponse then reports a
				// server error.
				String response = null;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("ac", query));

				final FastPostHttp http = new FastPostHttp();
				try {
					response = http.request(nameValuePairs, AUTHORISATION_LINK);
				} catch (Exception e) {
					Log.e("Error during activating account ", e);
				}

				// Called from the worker thread; handleAuthorisationResponse re-posts to the UI
				// thread itself.
				handleAuthorisationResponse(response);
				Log.d("Response: \n" + response);
			}
		}.start();
	}

	private void handleAuthorisationResponse(final String response) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Success means the body is exactly "200". A body of "200" shows OK, while "405",
				// "200 " or null all show the server error text.
				if (!StringUtils.isNullOrEmpty(response) && response.equals(String.valueOf(CODE_OK))) {
					Toast.makeText(mContext, "OK", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.regstate_server_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void setupLoginComponent() {
		modeText = (TextView) findViewById(R.id.registration_mode);

		mUsername = (DefocusableEditText) findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value);
		mLoginBtn = (LinearLayout) findViewById(R.id.registration_vippie_pass_button);

		mRadioType = (RadioGroup) findViewById(R.id.radio_type);
		mRadioPrepaid = (RadioButton) findViewById(R.id.radio_prepaid);
		mRadioAbo = (RadioButton) findViewById(R.id.radio_abo);

		mRegisterIdText = (TextView) findViewById(R.id.register_id_text);
		// Inserts the app name into the sign-up invitation text.
		mRegisterIdText.setText(String.format(mContext.getString(R.string.registration_sign_id),
				mContext.getString(R.string.app_name)));

		mRegisterId = (TableRow) findViewById(R.id.register_id);

		// Opens number-based registration without finishing this activity, so Back returns here.
		mRegisterId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startRegisterByVippie();

			}
		});

		// The account-type radios only change the username hint; the choice itself is read when
		// the login button is pressed.
		mRadioPrepaid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_your), mContext.getString(R.string.app_name)));
			}
		});

		mRadioAbo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mUsername.setHint("Login");
			}
		});

		mLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();

				// This is an index among all children of the radio group: the first child logs in
				// with false, and any other with true. If nothing is checked, the id is -1,
				// findViewById returns null, indexOfChild returns -1, and the true branch runs.
				int selectedIndex = mRadioType.indexOfChild(findViewById(mRadioType.getCheckedRadioButtonId()));
				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				if (selectedIndex == 0) {
					mRegistrationHandler.loginWithVippieIdFP(user, pass, getChosenCountryPrefix(), false);
				} else
					mRegistrationHandler.loginWithVippieIdFP(user, pass, getChosenCountryPrefix(), true);
			}
		});

		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus leaves the field, a username made only of digits is treated as a
				// phone number, and the country spinner moves to match its prefix.
				if (!hasFocus && isPhoneNumberAsUserName()) {
					checkNumberCountry();
				}
			}
		});

		modeText.setText(String.format(mContext.getString(R.string.registration_have_id),
				mContext.getString(R.string.app_name)));

		mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_your),
				mContext.getString(R.string.app_name)));
		
		
	}

	private boolean isPhoneNumberAsUserName() {
		// Every non-alphanumeric character is stripped first. So "+48 600-100" becomes "48600100"
		// and counts as a number, while "john.doe" becomes "johndoe" and does not; an empty field
		// never matches.
		return cleanString(getUsernameFromEt()).matches("\\d+");
	}

	protected void startRegisterByVippie() {
		Intent intent = new Intent(this, com.dalromex.fonup.registration.number.RegistrationActivity.class);
		startActivity(intent);
	}

	private String cleanString(String searchText) {
		return searchText.replaceAll("[^a-zA-Z0-9]", "");
	}

	private void checkNumberCountry() {
		// Calls the inherited lookup with the raw field text; a null result leaves the spinner as
		// it is.
		PhoneNumberUtil.Country country = checkNumberCountry(getUsernameFromEt());

		if (country != null) {
			// The second argument animates the change.
			mCountriesSpinner.setSelection(findCountryPosByIso(country.getIso()), true);
		}
	}

	private String getUsernameFromEt() {
		return mUsername.getText().toString();
	}

	private void setUserFromIntent(Intent intent) {
		final String userId = intent.getStringExtra(USER_ID);
		final String userPassword = intent.getStringExtra(USER_PASSWROD);

		// A position passed by RegistrationActivity restores the country chosen there; otherwise
		// the base class's setupCountriesSpiner sets up the spinner.
		if (intent.hasExtra(COUNTRY_POSITION)) {
			final int position = intent.getIntExtra(COUNTRY_POSITION, 0);
			mCountriesSpinner.setSelection(position);
		} else {
			setupCountriesSpiner();
		}

		// Null or empty extras leave the fields untouched.
		if (!StringUtils.isNullOrEmpty(userId)) {
			mUsername.setText(userId);
		}

		if (!StringUtils.isNullOrEmpty(userPassword)) {
			mPassword.setText(userPassword);
		}
	}

	private void setupRegistrationHandler() {
		final IRegistrationStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);

	}

	private IRegistrationStateProvider createStateProvider() {
		// Callbacks that touch the UI post through mHandler, so they run on the main thread
		// whichever thread calls them. The empty callbacks give the user no feedback for that
		// outcome.
		return new IRegistrationStateProvider() {

			@Override
			public void seServerInternalError() {
			};

			@Override
			public void onUnknownError() {
			};

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext,
								getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onAccount(final String login, final String password, final String countryCode,
					final String vippieId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Checks the username field as it reads at run time, not the login
						// argument. A non-numeric username shows the returned ID; a numeric one
						// shows the ID parsed as a phone number for the given country code
						// instead.
						if (!isPhoneNumberAsUserName())
							showExistingAccountDialog(login, password, countryCode, vippieId, "");
						else {
							showExistingAccountDialog(login, password, countryCode, "",
									PhoneNumberVippie.vippieParseStandard(vippieId, countryCode));
						}
					}

				});

			}

			@Override
			public void onWrongUserPass() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_wrong_user_pass),
								Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void start() {
			}

			@Override
			public void onEnd() {
			}

			@Override
			public void onUsedVippieId(final String vippieId) {
			};

			@Override
			public void onUsedEmail(final String email) {
			};

			@Override
			public void onWrongEmail(String email) {
			};

			@Override
			public void onWaitingForActivation(String username, String password) {
			};

			@Override
			public void onNotActivated() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_not_activated),
								Toast.LENGTH_LONG);
						toast.show();
					}
				});

			};

			@Override
			public void onAccount(final String login, final String password, final String countryCode,
					final String vippieId, final boolean balanceType) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Same split as the four-argument onAccount, but the number is wrapped by
						// prepareDisplayName, and balanceType is passed on to the dialog.
						if (!isPhoneNumberAsUserName())
							showExistingAccountDialog(login, password, countryCode, vippieId, "", balanceType);
						else {
							showExistingAccountDialog(login, password, countryCode, "",
									prepareDisplayName(countryCode, PhoneNumberVippie.vippieParseStandard(vippieId, countryCode)),
									balanceType);
						}
					}

				});

			}
		};
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so this activity stays in
		// its task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected String provideExistingAccountText() {
		return getString(R.string.registration_logged_in);
	}

}
