/*
 * Creates a new account from a username, password, confirmation and email. Pressing the register
 * button checks the four fields locally and calls RegistrationHandler.register only when all of
 * them pass; outcomes come back through an anonymous IRegistrationStateProvider. That provider
 * keeps a progress dialog between start and onEnd, and shows toasts for rejected IDs, rejected
 * emails and connection problems. While the account waits for activation, it shows a dialog whose
 * OK button moves to LoginActivity with the credentials and chosen country prefilled.
 */
package com.dalromex.fonup.registration.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.registration.BaseRegistrationActivity;
import com.dalromex.fonup.util.EmailValidator;
import com.dalromex.fonup.util.VippieUserUtil;
import com.dalromex.fonup.widget.DefocusableEditText;

public class RegistrationActivity extends BaseRegistrationActivity {

	private static final int	MIN_USERNAME_LENGTH	= 6;

	private static final int	MIN_PASSWORD_LENGTH	= 6;

	private DefocusableEditText	mUsername;

	private DefocusableEditText	mPassword;

	private DefocusableEditText	mPasswordConf;

	private DefocusableEditText	mEmail;

	private LinearLayout		mRegisterBtn;		

	private RegistrationHandler	mRegistrationHandler;

	private TextView			modeText;

	private TextView			email;

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_register;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupLoginComponent();
		setupRegistrationHandler();

	}

	private void setupLoginComponent() {
		modeText = (TextView) findViewById(R.id.registration_mode);

		
		email = (TextView) findViewById(R.id.registration_email);

		
		mUsername = (DefocusableEditText) findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value);
		mPasswordConf = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value_conf);
		mEmail = (DefocusableEditText) findViewById(R.id.registration_vippie_email_value);
		mRegisterBtn = (LinearLayout) findViewById(R.id.registration_vippie_button);
		

		// The validators report their own errors, so a failed check simply skips the request.
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				String passConf = mPasswordConf.getText().toString();
				String email = mEmail.getText().toString();

				if (areRegistrationParamsValid(user, pass, passConf, email)) {
					mRegistrationHandler.register(user, pass, email);
				}
			}
		});
		

		modeText.setText(String.format(mContext.getString(R.string.registration_sign_id),
				mContext.getString(R.string.app_name)));

		

		mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_set),
				mContext.getString(R.string.app_name)));

		

		email.setText(String.format(mContext.getString(R.string.registration_activation_by_email),
				mContext.getString(R.string.app_name)));
	}

	protected boolean areRegistrationParamsValid(String user, String pass, String passConf, String email) {
		// The && operator short-circuits in this order, so only the first failing check shows a
		// toast. For user "ab", password "x" and a mismatched confirmation, only the invalid-user
		// message appears.
		return isValidUser(user, true) && isValidPassword(pass, true) && arePasswordsMatching(pass, passConf, true)
				&& isValidEmail(email, true);
	}

	private void showInvalidToast(String message) {
		Toast tost = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		tost.show();
	}

	/**
	 * Each validator pairs a plain check with an optional toast; the flag allows a silent check,
	 * though every call here passes true.
	 */
	private boolean isValidEmail(String email, boolean showToastError) {
		if (isValidEmail(email)) {
			return true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_invalid_email));
			}
			return false;
		}
	}

	private boolean isValidEmail(String email) {
		return EmailValidator.isValidEmail(email);
	}

	private boolean isValidPassword(String pass, boolean showToastError) {
		if (VippieUserUtil.isValidPassword(pass)) {
			return true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_password_bad));
			}

			return false;
		}
	}

	private boolean arePasswordsMatching(String pass, String passConf, boolean showToastError) {
		if (arePasswordsMatching(pass, passConf)) {
			return true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_password_not_match));
			}
			return false;
		}
	}

	private boolean arePasswordsMatching(String pass, String passConf) {
		// Exact, case-sensitive comparison of the two field texts.
		return pass.equals(passConf);
	}

	private boolean isValidUser(String username, boolean showToastError) {
		if (isVippieIdValid(username)) {
			return true;
		} else {
			if (showToastError) {
				showInvalidToast(getString(R.string.registration_invalid_user));
			}
			return false;
		}
	}

	private boolean isVippieIdValid(String userName) {
		return VippieUserUtil.isVippieIdValid(userName);
	}

	/**
	 * This finishes itself, unlike the similar method in LoginActivity, so Back will not return to
	 * the sign-up form.
	 */
	protected void startRegisterByNumber() {
		Intent intent = new Intent(this, com.dalromex.fonup.registration.number.RegistrationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The keys match LoginActivity's USER_ID, USER_PASSWROD and COUNTRY_POSITION. The spinner
	 * position lets the login screen restore the same country instead of calling its default
	 * setup.
	 */
	protected void startLoginByVippie(String login, String password) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("user_id", login);
		intent.putExtra("user_password", password);
		intent.putExtra("country_position", mCountriesSpinner.getSelectedItemPosition());
		startActivity(intent);
		finish();
		
		
	}

	private void setupRegistrationHandler() {
		final IRegistrationStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);

	}

	private IRegistrationStateProvider createStateProvider() {
		return new IRegistrationStateProvider() {

			// Shared by start and onEnd. It is set and cleared only inside UI-thread runnables, so
			// after onEnd has cleared it, a second onEnd does nothing.
			private ProgressDialog mProgress;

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

				// Passes straight to the base class's showAccountActivated with an empty display
				// name; unlike the toast callbacks, it is not posted to mHandler.
				showAccountActivated(login, password, countryCode, vippieId, "");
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
			public void onUsedVippieId(final String vippieId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The message names the app, not the rejected ID.
						String text = String.format(getString(R.string.registration_used_vippie_id),
								RegistrationActivity.this.getString(R.string.app_name));
						Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			};

			@Override
			public void onUsedEmail(final String email) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_used_email),
								Toast.LENGTH_LONG);
						toast.show();

					}
				});
			};

			@Override
			public void onWrongEmail(String email) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_incorrect_email),
								Toast.LENGTH_LONG);
						toast.show();

					}
				});
			};

			@Override
			public void onWaitingForActivation(final String vippieId, final String pass) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						showAccountActivationInProgress(vippieId, pass);
					}
				});
			};

			@Override
			public void onAccount(final String login, final String pass, final String countryCode, final String vippieId,
					final boolean balanceType) {
				showAccountActivated(login, pass, countryCode, vippieId, "", balanceType);
			}

			@Override
			public void onNotActivated() {
			}

			@Override
			public void onEnd() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Cancels the dialog only if it is still showing, then drops the reference
						// either way.
						if (mProgress != null && mProgress.isShowing())
							mProgress.cancel();
						mProgress = null;
					}
				});

			}

			@Override
			public void start() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Kept in mProgress so that onEnd can cancel it.
						ProgressDialog dialog = ProgressDialog.show(RegistrationActivity.this.getContext(),
								getText(R.string.profile_progress_title),
								getText(R.string.profile_progress_message));
						mProgress = dialog;
					}
				});
			}
		};
	}

	@Override
	protected String provideActivatedAccountText() {
		return getString(R.string.registration_logged_in);
	}

	protected void showAccountActivationInProgress(final String login, final String password) {
		// Skips the dialog when the activity is finishing, since showing a window on it would
		// fail.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String dialogText = String.format(getString(R.string.registration_activation_by_email),
					getString(R.string.app_name));
			builder.setTitle(R.string.app_name)
					.setMessage(dialogText)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Opens the login screen prefilled with these credentials and closes
							// this one.
							startLoginByVippie(login, password);
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
