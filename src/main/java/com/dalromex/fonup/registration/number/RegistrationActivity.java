/*
 * Runs phone-number registration: the user enters a number, confirms it, and asks the server to
 * deliver an activation code by SMS or by callback, then enters that code with a password, a
 * confirmed password, an email and a zip to finish. The number is normalized to digits without the
 * chosen country prefix before every server call. RegistrationHandler performs the server steps
 * and reports back through the IRegistrationStateProvider built here, whose callbacks mostly post
 * toasts, dialogs or state changes to mHandler. RegistrationActivityStateHandler holds the current
 * step and switches which sections and buttons are visible, but only between its open and close
 * calls, which follow onCreate/onResume and onPause. Activation codes can also be filled in from
 * the SMS inbox or from broadcasts while the screen is resumed.
 */
package com.dalromex.fonup.registration.number;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.activation.ActivationCodeFromSms;
import com.dalromex.fonup.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.dalromex.fonup.dialer.FeedbackActivity;
import com.dalromex.fonup.registration.BaseRegistrationActivity;
import com.dalromex.fonup.registration.DeviceId;
import com.dalromex.fonup.registration.PhoneNumberUtil;
import com.dalromex.fonup.registration.RegistrationUtils;
import com.dalromex.fonup.registration.id.LoginActivity;
import com.dalromex.fonup.sip.PhoneNumberVippie;
import com.dalromex.fonup.util.EmailValidator;
import com.dalromex.fonup.util.VippieUserUtil;
import com.dalromex.fonup.widget.DefocusableEditText;
import com.jalvatra.util.Log;

/**
 * Registration activity based on phone number activation via sms or callback.
 */
public class RegistrationActivity extends BaseRegistrationActivity {

    /**
     * Both bounds apply to the normalized number, not the typed text: with prefix "48", "+48 601
     * 234 567" is checked as "601234567", nine digits, which lies inside 5..15.
     */
    public static final int NUMBER_MIN_LENGTH = 5;
    public static final int NUMBER_MAX_LENGTH = 15;

    /**
     * Passed as the third argument of registerStepOne: "-1" comes from fireSendSms and "-2" from
     * registrationCall.
     */
    public static final String REGISTRATION_CREATE_CODE_SMS = "-1";
    public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2";

    /**
     * When the chosen prefix equals this value, getRawNumberNormalized keeps it at the front of
     * the number instead of stripping it.
     */
    private static final String KAZAKHSTAN_CC = "7";
    /**
     * Builds the SMS confirmation message: the prompt text, then a plus sign directly followed by
     * prefix and number, then the question text.
     */
    private static final String dialogTextFormat = "%s +%s %s";

    public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";
    public static final String ACTION_LOGIN = "action_login";

    /**
     * The callback wait is 120000 ms, two minutes, counted down in 1000 ms steps by
     * RegistrationTimeoutCounter.
     */
    private static final int REGISTRATION_TIMEOUT = 120000;
    private static final int REGISTRATION_TIMEOUT_TICK = 1000;

    private TextView mTitle; // title that is changing on fields changes

    private DefocusableEditText mNumber; // input number field
    private TableRow mCodeSection; // verification code section

    private DefocusableEditText mUserPassword;
    private DefocusableEditText mUserPasswordConfirm;
    private DefocusableEditText mZip;
    private DefocusableEditText mEmail;

    private TableRow mUserPasswordSection;
    private TableRow mUserPasswordConfirmSection;
    private TableRow mZipSection;
    private TableRow mEmailSection;

    private DefocusableEditText mCode; // input verification code field

    private LinearLayout mCreateSend; // input button
    private LinearLayout mActivateSend; // verify button
    private LinearLayout mBack; // back button

    private TextView mCodeSent; // code sent text

    private TextView mCountdown; // countdown to registration timeout

    private TextView mNeverGet; // never get text

    /**
     * A new counter is created on each PENDING state. finishCounter ends it but leaves the
     * reference set.
     */
    private RegistrationTimeoutCounter mCounter;

    /**
     * Opened with the device id in onCreate and closed in onPause. Every server step goes through
     * it, and its results come back through the provider from createStateProvider.
     */
    private RegistrationHandler mRegistrationHandler;

    /**
     * This receiver and mActivationSMSReceiver are created and registered in onResume, then
     * unregistered and nulled in onPause.
     */
    private ActivationCodeReceiver mActivationCodeReceiver;
    private ActivationCodeFromSms mActivationCodeFromSms = new ActivationCodeFromSms(this);

    private ActivationCodeFromSmsBroadcastReceiver mActivationSMSReceiver;

    /**
     * Computed once in onCreate before the registration handler is opened. It is also sent with
     * never-got reports.
     */
    private String mDeviceId;

    /**
     * Owns every visibility switch on this screen. Its state changes take effect only between open
     * and close.
     */
    private RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler();

    /**
     * Set by onCallbackUsed. After that the never-get link opens the feedback dialog instead of
     * offering another callback.
     */
    private boolean isCallbackUsed = false;

    private TextView mLoginIdText;
    private TextView mRegisterIdText;
    private TableRow mLoginId;
    private TableRow mRegisterId;
    private LinearLayout mNavigation;
    /**
     * True when the launching intent carries ACTION_UPDATE_PHONE_NUMBER. It is passed to both
     * registration steps and keeps the navigation hidden.
     */
    private boolean isPhoneNumberAdd = false;

    /**
     * Adds action to indicate additional number registration for existing
     * user(based on activation procedure via sms)
     */
    public static Intent addNumberUpdateAction(Intent intent) {
        // Intent.setAction returns the same intent, so this call can be chained while building the
        // start intent.
        return intent.setAction(ACTION_UPDATE_PHONE_NUMBER);
    }
    
    @Override
    protected int getLayoutID() {
        return R.layout.registration_activity_number;
    }

    /**
     * The order matters. The device id must exist before the handler is opened, and views must be
     * bound before the number is filled in and listeners are attached. The state handler must be
     * opened before START is applied, because setRegistrationState does nothing while closed, and
     * START sets the first visibility of every section.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(mContext);
        Log.d("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: " + mDeviceId);
        isPhoneNumberAdd = ACTION_UPDATE_PHONE_NUMBER.equals(getIntent().getAction());
        setupRegistrationHandler();
        setupActivityLayout();
        setupPhoneNumber();
        setupListeners();
        mStatehandler.open();
        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
    }

    /**
     * Reopens the state handler closed in onPause, so server callbacks and counter events change
     * the screen again. If an SMS was already sent for the number now in the field, the inbox is
     * read before the receivers are registered for codes that arrive later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mStatehandler.open();
        setupVippieIdBtnVisibility();
        
        if (mRegistrationHandler.wasSmsSent(getNumberFromTextView())) {
            // sms was already sent, try to read the activation code from inbox
            readActivationCodeFromInbox();
        }
        registerActivationCodeReceiver();
        hideOnPhoneAdd();
    }

    private void hideOnPhoneAdd() {
        if (isPhoneNumberAdd) {
            hideVippieIdComponents();
        }    
    }

    private void setupVippieIdBtnVisibility() {
        hideVippieIdComponents();
    }

    private void hideVippieIdComponents() {
        mNavigation.setVisibility(View.GONE);
    }

    /**
     * With the state handler closed, callbacks and a counter that finish while paused store no
     * state and change no views. Unregistering the receivers pairs with the registration done in
     * each onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterActivationCodeReceiver();
        mStatehandler.close();
        mRegistrationHandler.close();
    }

    private void setupListeners() {

        setupCreateSendListener();
        setupActivateSendListener();
        setupNeverGetCodeListener();
        setupBackBtnListener();
    }

    /**
     * Back is visible only while the number section is disabled. Returning to START cancels a
     * running counter and re-enables number entry.
     */
    private void setupBackBtnListener() {
        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
            }
        });
    }

    private void setupCreateSendListener() {
        mCreateSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show dialog that asks user if msisdn number is entered
                // correctly(do not allow to change number so close keyboard)
                hideKeyboard();
                // The country check runs first, so a country code typed into the field moves the
                // spinner and rewrites the field before the length check and the confirmation text
                // read them.
                checkInputCountry();
                mNumber.clearFocus();
                // The length check counts the normalized digits. With prefix "48", "0601234567"
                // becomes "601234567" and passes; "1234" fails and only shows the toast.
                if (isNumberProperLength()) {
                    showSmsAskDialog();
                } else {
                    showWrongLengthError();
                }
            }
        });
    }

    /**
     * Checks if number has code included instead of set country. We use this scenario because a lot of users
     * may not know how to correctly apply Vippie rules:
     * 1. only country code to be included if choosing spinner with specific country.
     * 2. clean number non-country for another country option from spinner
     */
    private void checkInputCountry() {
        // If checkNumberCountry finds a country in the typed number, the spinner moves to that
        // country, and the field is replaced by getRawNumber with that country's code. When the
        // result is null, nothing changes.
        PhoneNumberUtil.Country country = checkNumberCountry(getNumberFromTextView());
        if (country != null) {
            // country was included in the number field
            mCurrentPosition = findCountryPosByIso(country.getIso());
            mCountriesSpinner.setSelection(mCurrentPosition, true);
            mNumber.setText(PhoneNumberVippie.getRawNumber(getNumberFromTextView(), String.valueOf(country.getCountryCode())));
        }
    }

    protected void showWrongLengthError() {
        Context context = mContext;
        CharSequence text = getString(R.string.registration_wrong_number_length);
        int duration = Toast.LENGTH_LONG;

        Toast tost = Toast.makeText(context, text, duration);
        tost.show();
    }
    
    /**
     * With prefix "7" the prefix is kept, so "09161234567" normalizes to "79161234567", and all 11
     * digits count toward the 5..15 range.
     */
    private boolean isNumberProperLength() {
        String number = getRawNumberNormalized();
        return (number.length() >= NUMBER_MIN_LENGTH) && (number.length() <= NUMBER_MAX_LENGTH);
    }

    private void setupActivateSendListener() {
        mActivateSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = mCode.getText().toString();
                final String userPassword = mUserPassword.getText().toString();
                final String userPasswordConfirm = mUserPasswordConfirm.getText().toString();
                String zip = mZip.getText().toString();
                // A dash is inserted after the second character: "12345" becomes "12-345" and "12"
                // becomes "12-". A one-character or empty zip is sent as typed.
                if (zip.length() >= 2) {
                    zip = zip.substring(0, 2) + "-" + zip.substring(2, zip.length());
                }
                final String email = mEmail.getText().toString();

                // if all data user input is correct initiate the procedure
                if (isValidPassword(userPassword, true) &&
                        arePasswordsMatching(userPassword, userPasswordConfirm, true) && 
                        isValidEmail(email)) {

                    if (RegistrationUtils.isCodeValid(code)) {
                        // The state switches before the request so the verify button is disabled
                        // while step two runs. onAccountActivationError moves back to SENT, which
                        // enables the button again.
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
                        mRegistrationHandler.registerStepTwo(getRawNumberNormalized(), getChosenCountryPrefix(),
                                code, isPhoneNumberAdd, userPassword, email, zip);
                    } else {

                        Context context = getApplicationContext();
                        CharSequence text = getText(R.string.registration_invalid_verification_code);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Returns the validator's verdict and shows the bad-email toast whenever it fails; the toast
     * is not optional here.
     */
    private boolean isValidEmail(String email) {
        boolean result;
        if (EmailValidator.isValidEmail(email)) {
            result = true;
        } else {
            showInvalidToast(getString(R.string.registration_email_bad));
            result = false;
        }
        return result;
    }

    /**
     * With showToastError false the check is silent. The one shown call passes true.
     */
    private boolean isValidPassword(String pass, boolean showToastError) {
        boolean result;
        if (VippieUserUtil.isValidPassword(pass)) {
            result = true;
        } else {
            if (showToastError) {
                showInvalidToast(getString(R.string.registration_password_bad));
            }
            result = false;
        }

        return result;
    }

    private boolean arePasswordsMatching(String pass, String passConf, boolean showToastError) {
        boolean result;
        // The overload below uses String.equals, so the comparison is exact and case-sensitive:
        // "Abc" and "abc" do not match.
        if (arePasswordsMatching(pass, passConf)) {
            result = true;
        } else {
            if (showToastError) {
                showInvalidToast(getString(R.string.registration_password_not_match));
            }
            result = false;
        }

        return result;
    }

    private void showInvalidToast(String message) {
        Context context = mContext;
        int duration = Toast.LENGTH_LONG;

        Toast tost = Toast.makeText(context, message, duration);
        tost.show();
    }

    private boolean arePasswordsMatching(String pass, String passConf) {
        return pass.equals(passConf);
    }

    /**
     * The first taps offer a callback. Once onCallbackUsed has set isCallbackUsed, every tap opens
     * the feedback dialog instead.
     */
    private void setupNeverGetCodeListener() {
        mNeverGet.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isCallbackUsed) {
                    showCallbackAskDialog();
                } else {
                    showFeedbackSendDialog();
                }
            }
        });
    }

    /**
     * Prefills the number field from the SIM line number with its country code removed, or leaves
     * it empty when that cannot be read.
     */
    private void setupPhoneNumber() {
        String number = getPhoneNumberWithoutCc();
        mNumber.setText(number);
    }

    /**
     * For example, with line number "+48601234567" and a cc of "48", the plus is removed, then the
     * leading "48", leaving "601234567".
     */
    private String getPhoneNumberWithoutCc() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String number = telephony.getLine1Number();
        String iso = telephony.getSimCountryIso();
        String cc = findCountryCcByIso(iso);
        Log.e("Obtained phone number is: " + number);

        // This needs both a non-null line number and a non-empty SIM country ISO. Otherwise the
        // field starts empty.
        if ((number != null) && !"".equals(iso)) {
            number = number.replace("+", ""); // remove plus signs from the number

            // Only one leading copy of cc is removed. A number that does not start with cc is kept
            // whole.
            if (number.startsWith(cc)) {
                number = number.replaceFirst(cc, "");
            }
            Log.d("RegistrationActivity setting number as: " + number);
        } else {
            number = "";
        }

        return number;
    }

    /**
     * Binds every view used by the state handler, so it has to run before the first
     * setRegistrationState call. The two navigation texts take the app name through String.format.
     */
    private void setupActivityLayout() {
        mTitle = (TextView) findViewById(R.id.registration_mode);

        mNumber = (DefocusableEditText) findViewById(R.id.registration_phone_number_value);

        mCode = (DefocusableEditText) findViewById(R.id.verification_code_value);

        mCreateSend = (LinearLayout) findViewById(R.id.registration_register_button);
        mActivateSend = (LinearLayout) findViewById(R.id.registration_send_code_button);
        mBack = (LinearLayout) findViewById(R.id.registration_back_button);

        mCodeSection = (TableRow) findViewById(R.id.verification_code_section);
        
        mUserPasswordSection = (TableRow) findViewById(R.id.user_password_section);
        mUserPasswordConfirmSection = (TableRow) findViewById(R.id.user_password2_section);
        mZipSection = (TableRow) findViewById(R.id.zip_section);
        mEmailSection = (TableRow) findViewById(R.id.email_section);

        mUserPassword = (DefocusableEditText) findViewById(R.id.user_password_value);
        mUserPasswordConfirm = (DefocusableEditText) findViewById(R.id.user_password2_value);
        mZip = (DefocusableEditText) findViewById(R.id.zip_value);
        mEmail = (DefocusableEditText) findViewById(R.id.email_value);

        mCodeSent = (TextView) findViewById(R.id.registration_code_sent);
        mNeverGet = (TextView) findViewById(R.id.registration_never_get);

        mCountdown = (TextView) findViewById(R.id.registration_countdown);

        mLoginIdText = (TextView) findViewById(R.id.login_id_text);
        mLoginIdText.setText(String.format(mContext.getString(R.string.registration_have_id), mContext.getString(R.string.app_name)));
        mLoginId = (TableRow) findViewById(R.id.login_id);
        mLoginId.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                startLoginByVippie();
            }
        });
        
        mRegisterIdText = (TextView) findViewById(R.id.register_id_text);
        mRegisterIdText.setText(String.format(mContext.getString(R.string.registration_sign_id), mContext.getString(R.string.app_name)));
        mRegisterId = (TableRow) findViewById(R.id.register_id);
        mRegisterId.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startRegisterByVippie();
            }
        });
        
        mNavigation = (LinearLayout) findViewById(R.id.navigation);
    }

    /**
     * Opens the id-based login screen. This activity is not finished, so it stays underneath on
     * the back stack.
     */
    protected void startLoginByVippie() {
        Intent intent = new Intent(RegistrationActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the id-package RegistrationActivity, which is a different class from this number-based
     * one despite the same simple name.
     */
    protected void startRegisterByVippie() {
        Intent intent = new Intent(RegistrationActivity.this, com.dalromex.fonup.registration.id.RegistrationActivity.class);
        startActivity(intent);
    }

    /**
     * The handler is opened with mDeviceId, so onCreate must compute the id before calling this.
     */
    private void setupRegistrationHandler() {
        IRegistrationStateProvider stateProvider = createStateProvider();
        mRegistrationHandler = new RegistrationHandler(this, stateProvider);
        mRegistrationHandler.open(mDeviceId);
    }

    /**
     * Bridges RegistrationHandler results to the UI. Reactions that touch views are posted to
     * mHandler instead of running in the calling thread. Unknown error, server internal error and
     * both step responses are left empty and change nothing.
     */
    private IRegistrationStateProvider createStateProvider() {

        return new IRegistrationStateProvider() {

            // true moves to SENT, which shows the code and account fields. false falls back to
            // offering a callback. Unboxing means sent must not be null.
            @Override
            public void onSmsState(final Boolean sent) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (sent) {
                            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                        } else {
                            showCallbackAskDialog();
                        }

                    }
                });
            }

            // A pending SMS is treated the same as a sent one, so the user can already enter the
            // code.
            @Override
            public void onSmsPending() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                });
            }

            @Override
            public void onUnknownError() {
            }

            @Override
            public void seServerInternalError() {
            }

            @Override
            public void onRegistrationStepOneResponse() {
            }

            // Shows the rate-limit toast, then offers a callback as the other way to get a code.
            @Override
            public void onTooManySmsRequests() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_too_many_sms_request_from_the_same_device);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        showCallbackAskDialog();
                    }
                });
            }

            // Shows the existing-account dialog with the login, password and country code, an
            // empty fourth argument, and a display name made from code and number.
            // onAccountAlreadyExists below does the same.
            @Override
            public void onAccountActivated(final String login, final String password, final String countryCode, final String phoneNumber) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String displayname = prepareDisplayName(countryCode, phoneNumber);

                        showExistingAccountDialog(login, password, countryCode, "", displayname);
                    }
                });
            }

            // Returning to SENT re-enables the verify button that CODE_BTN_PRESSED disabled, so
            // the user can correct the code and retry.
            @Override
            public void onAccountActivationError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                });
            }

            @Override
            public void onAlreadyExistNumberError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_already_exist_number);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                });
            }

            @Override
            public void onAlreadyAssignedNumberError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_already_assigned_number);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                });
            }


            @Override
            public void onWrongNumberSmsSentError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_wrong_number);
                        int duration = Toast.LENGTH_LONG;

                        Toast tost = Toast.makeText(context, text, duration);
                        tost.show();
                    }
                });
            }

            @Override
            public void onWrongAuthorizationCode() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_wrong_authorisation_code);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                });
            }

            @Override
            public void onTooManyAuthorizationAttempts() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_too_many_authorisation_attempts);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                });
            }

            // PENDING starts the two-minute countdown and hides the never-get link until the
            // countdown ends.
            @Override
            public void onCallbackStarted() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_callback_started);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();

                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
                    }
                });
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = "Badly deactivated account error";
                        int duration = Toast.LENGTH_LONG;

                        Toast tost = Toast.makeText(context, text, duration);
                        tost.show();
                    }
                });
            }

            @Override
            public void onApiErrorSmsSentError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_try_in_hour);
                        int duration = Toast.LENGTH_LONG;

                        Toast tost = Toast.makeText(context, text, duration);
                        tost.show();
                    }
                });
            }

            @Override
            public void onRedistrationStepTwoResponse() {
            }

            @Override
            public void onConnectionError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        CharSequence text = getText(R.string.registration_problem_with_internet_connection);

                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                });
            }

            @Override
            public void onAccountAlreadyExists(final String login, final String password, final String countryCode, final String phoneNumber) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String displayname = prepareDisplayName(countryCode, phoneNumber);

                        showExistingAccountDialog(login, password, countryCode, "", displayname);
                    }
                });
            }

            // A blacklisted number gets the same callback offer as a failed SMS.
            @Override
            public void onBlacklistedNumberSmsSentError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showCallbackAskDialog();
                    }
                });
            }

            // Marks the callback as spent, so later never-get taps go straight to feedback, and
            // opens the feedback dialog now.
            @Override
            public void onCallbackUsed() {
                isCallbackUsed = true;
                showFeedbackSendDialog();
            }

            // Chooses the toast text by the success flag. Both branches show a long toast.
            @Override
            public void onFeedbackSent(final boolean success) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Context context = mContext;
                        int duration = Toast.LENGTH_LONG;

                        CharSequence text;
                        Toast toast;
                        if (success) {
                            text = getText(R.string.registration_we_will_get);
                            toast = Toast.makeText(context, text, duration);
                        } else {
                            text = getText(R.string.registration_we_will_get_error);
                            toast = Toast.makeText(context, text, duration);
                        }
                        toast.show();
                    }
                });
            }
        };
    }

    /**
     * Returns the field text as typed, with spaces, plus signs and any prefix still in it.
     */
    private String getNumberFromTextView() {
        return mNumber.getText().toString();
    }

    /**
     * For example, with prefix "48", "00 48 601-234-567" becomes digits "0048601234567". The "00"
     * is dropped, giving "48601234567", and then the leading "48" is stripped, giving "601234567".
     */
    protected final String getRawNumberNormalized() {
        String cc = getChosenCountryPrefix();
        String rawNumber = getNumberFromTextView();
        
        String number = prepareNumberForRegistration(rawNumber);

        // With prefix "7" nothing is stripped, so "79161234567" is returned whole.
        if (number.startsWith(cc) && !cc.equals(KAZAKHSTAN_CC)) {
            number = number.replaceFirst(cc, "");
        }

        return number;
    }
    
    /**
     * Removes every non-digit, then handles dialing prefixes in order: "00" drops two digits,
     * "011" drops three, and any other leading "0" is replaced by the chosen country prefix. "00"
     * is tested before the lone "0", so "0048…" loses both zeros instead of gaining a prefix.
     */
    public String prepareNumberForRegistration(String number) {
        String s = number.replaceAll("\\D", "");
        if (s.startsWith("+")) {
            s = s.substring(1); // num normalization
        } else

        if (s.startsWith("00")) {
            s = s.substring(2); // num normalization
        } else

        if (s.startsWith("011")) {
            s = s.substring(3); // num normalization
        }else

        if (s.startsWith("0")) {
            // For example, "0601234567" with prefix "48" becomes "48601234567".
            s = getChosenCountryPrefix() + s.substring(1); // num normalization
        }
        return s;
    }

    /**
     * The isFinishing guard keeps a dialog from being shown on an activity that is closing. OK
     * sends the SMS request; No only closes the dialog, so the number stays editable.
     */
    protected void showSmsAskDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name).setMessage(prepareSmsAskText()).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    fireSendSms();
                }
            }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * With prefix "48" and number "601234567", the middle part reads "+48601234567" between the
     * two translated texts.
     */
    public String prepareSmsAskText() {
        String rawNumber = getRawNumberNormalized();
        String cPrefix = getChosenCountryPrefix();
        return String.format(dialogTextFormat, getText(R.string.registration_we_will_send_you_an_sms), cPrefix + rawNumber, getText(R.string.registration_is_this_number_correct));
    }

    protected final void fireSendSms() {
        mRegistrationHandler.registerStepOne(getRawNumberNormalized(), getChosenCountryPrefix(), REGISTRATION_CREATE_CODE_SMS, isPhoneNumberAdd);
    }

    /**
     * Reached from the never-get link, from a failed or blacklisted SMS, and from too many SMS
     * requests. OK requests a callback through registerStepOne.
     */
    protected void showCallbackAskDialog() {
        if (!isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name).setMessage(getText(R.string.registration_we_will_call_you)).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    registrationCall();
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    protected final void registrationCall() {
        mRegistrationHandler.registerStepOne(getRawNumberNormalized(), getChosenCountryPrefix(), REGISTRATION_CREATE_CODE_CALLBACK, isPhoneNumberAdd);
    }

    /**
     * The input is an EditText supplied by FeedbackActivity. Its text is read only when OK is
     * pressed.
     */
    private void showFeedbackSendDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = FeedbackActivity.getEditTextWithEmail(this);
            builder.setTitle(R.string.app_name).setView(input).setMessage(getText(R.string.registration_feedback_sending)).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String email = input.getText().toString();
                    sendNeverGot(email);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Sends the prefix and number joined without a plus, for example "48" + "601234567" =
     * "48601234567", together with the device id and the entered email.
     */
    private void sendNeverGot(String email) {
        String rawNumber = getRawNumberNormalized();
        String cPrefix = getChosenCountryPrefix();
        String udid = mDeviceId;

        mRegistrationHandler.doNeverGot(cPrefix + rawNumber, udid, email);
    }

    /**
     * Called from onResume only after an SMS was sent for the current number. A null result leaves
     * the code field untouched.
     */
    private void readActivationCodeFromInbox() {
        String code = mActivationCodeFromSms.readActivationCodeFromInbox();
        if (code != null) {
            mCode.setText(code);
            Context context = this;
            CharSequence text = getResources().getText(R.string.account_activation_sms_obtained);
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    /**
     * The SMS_RECEIVED filter feeds ActivationCodeFromSmsBroadcastReceiver, and the
     * ACTIVATION_CODE_ACTION filter feeds the inner ActivationCodeReceiver, which fills the code
     * field. Any exception is only logged, so the screen still works with manual entry.
     */
    private void registerActivationCodeReceiver() {
        try {
            IntentFilter filter = new IntentFilter(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE_ACTION);
            mActivationCodeReceiver = new ActivationCodeReceiver();
            registerReceiver(mActivationCodeReceiver, filter);
            
            mActivationSMSReceiver = new ActivationCodeFromSmsBroadcastReceiver();
            IntentFilter SMSfilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(mActivationSMSReceiver, SMSfilter);
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    /**
     * Reverses registerActivationCodeReceiver. Any exception is logged and not rethrown.
     */
    private void unRegisterActivationCodeReceiver() {
        try {
            unregisterReceiver(mActivationCodeReceiver);
            unregisterReceiver(mActivationSMSReceiver);
            mActivationSMSReceiver = null;
            mActivationCodeReceiver = null;
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    /**
     * Null or empty codes are ignored. After filling the field it calls finishCounter, which ends
     * a running callback countdown.
     */
    class ActivationCodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String activationCode = intent.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE);
            if ((activationCode != null) && !"".equals(activationCode)) {
                mCode.setText(activationCode);
                finishCounter();
                Context mContext = RegistrationActivity.this;
                CharSequence text = getResources().getText(R.string.account_activation_sms_received);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(mContext, text, duration);
                toast.show();
            }
        }
    }

    /**
     * Starts a two-minute countdown that updates mCountdown every second and moves to SENT_TIMEOUT
     * when done.
     */
    protected void fireCountdown() {
        mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
        mCounter.start();
    }

    /**
     * Does nothing when no counter was ever created. Otherwise end() cancels the timer and
     * re-enters setRegistrationState with SENT_TIMEOUT, even when the timer had already finished.
     */
    protected void finishCounter() {
        if (mCounter != null) {
            try {
                mCounter.end();
            } catch (Exception e) {
                Log.w("RegistrationActivityStepTwo error finish counter: " + e);
            }
        }
    }

    private boolean shouldResetToStart() {
        return mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_PROBLEM ||
                mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT;
    }

    private class RegistrationTimeoutCounter extends CountDownTimer {

        public RegistrationTimeoutCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Reaching zero moves to SENT_TIMEOUT, which shows the never-get link again and keeps the
         * code fields open.
         */
        @Override
        public void onFinish() {
            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
        }

        /**
         * Truncates to whole seconds: 119999 ms becomes 119 s, shown as "01:59".
         */
        @Override
        public void onTick(long millisUntilFinished) {
            mCountdown.setText(convertToTime((int) (millisUntilFinished / 1000)));
        }

        /**
         * Formats seconds as mm:ss with zero padding: 9 gives "00:09", 45 gives "00:45", 125 gives
         * "02:05" and 600 gives "10:00". More than 99 minutes would print three minute digits.
         */
        private String convertToTime(int time) {
            String newTime;
            if (time < 60) {
                if (time < 10) {
                    newTime = "00:0" + time;
                } else {
                    newTime = "00:" + time;
                }
            } else {
                Integer mins = time / 60;
                if (mins < 10) {
                    newTime = "0" + mins + ":";
                } else {
                    newTime = "" + mins + ":";
                }
                Integer sec = time % 60;
                if (sec < 10) {
                    newTime += "0" + sec;
                } else {
                    newTime += "" + sec;
                }
            }
            return newTime;
        }

        /**
         * Cancels the timer and applies the same state that onFinish would.
         */
        public void end() {
            cancel();
            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
        }
    }

    /**
     * Holds the current registration step and maps each step to the visibility of sections and
     * buttons. Its changes are ignored while closed.
     */
    private class RegistrationActivityStateHandler {

        public static final int REGISTRATION_STATE_START = 1;
        public static final int REGISTRATION_STATE_SENT = 2;
        public static final int REGISTRATION_STATE_SENT_TIMEOUT = 3;
        public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 4;
        public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 5;
        public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 6;
        public static final int REGISTRATION_STATE_PENDING = 7;
        public static final int REGISTRATION_STATE_PROBLEM = 8;
        public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 9;

        /**
         * Set by open in onCreate and onResume, and cleared by close in onPause.
         */
        private boolean mWorking = false;
        
        private int mRegistrationState = REGISTRATION_STATE_START;

        public void showErrorMessagePopup(String text) {
        }

        public void open() {
            mWorking = true;
        }

        public void close() {
            mWorking = false;
        }

        public int getRegistrationState() {
            return mRegistrationState;
        }

        /**
         * The state is stored before the switch, so values with no case, such as 4 to 6, are
         * stored but change no view. SENT, CODE_BTN_PRESSED and PROBLEM call finishCounter first.
         * When a counter exists, that re-enters this method with SENT_TIMEOUT: the outer case's
         * views are then applied over it, but the stored state stays SENT_TIMEOUT.
         */
        public void setRegistrationState(int state) {
            if (!mWorking) {
                return;
            }
            mRegistrationState = state;

            switch (state) {
                case REGISTRATION_STATE_START:
                    // A callback countdown still running stops, so it cannot move the screen on.
                    if (mCounter != null) {
                        mCounter.cancel();
                    }
                    setNumberSectionEnabled(true);

                    mCreateSend.setVisibility(View.VISIBLE);
                    mCodeSection.setVisibility(View.GONE);
                    mUserPasswordSection.setVisibility(View.GONE);
                    mUserPasswordConfirmSection.setVisibility(View.GONE);
                    mZipSection.setVisibility(View.GONE);
                    mEmailSection.setVisibility(View.GONE);
                    mActivateSend.setVisibility(View.GONE);

                    mCodeSent.setVisibility(View.GONE);
                    mCountdown.setVisibility(View.GONE);
                    mNeverGet.setVisibility(View.GONE);
                    if (!isPhoneNumberAdd) {
                    }
                    
                    mNavigation.setVisibility(View.GONE);
                    break;
                // The code, password, zip and email sections open, and the code-sent text and
                // never-get link are shown. The countdown is hidden.
                case REGISTRATION_STATE_SENT:
                    finishCounter();

                    setNumberSectionEnabled(false);
                    mCodeSection.setVisibility(View.VISIBLE);
                    mUserPasswordSection.setVisibility(View.VISIBLE);
                    mUserPasswordConfirmSection.setVisibility(View.VISIBLE);
                    mZipSection.setVisibility(View.VISIBLE);
                    mEmailSection.setVisibility(View.VISIBLE);

                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setEnabled(true);

                    mCodeSent.setVisibility(View.VISIBLE);
                    mCountdown.setVisibility(View.GONE);

                    mCreateSend.setVisibility(View.GONE);
                    mNeverGet.setVisibility(View.VISIBLE);
                    mNavigation.setVisibility(View.GONE);
                    break;

                // Same sections as SENT, but the code-sent text is hidden, since the wait ran out
                // or was cut short.
                case REGISTRATION_STATE_SENT_TIMEOUT:
                    setNumberSectionEnabled(false);
                    mCodeSection.setVisibility(View.VISIBLE);
                    mUserPasswordSection.setVisibility(View.VISIBLE);
                    mUserPasswordConfirmSection.setVisibility(View.VISIBLE);
                    mZipSection.setVisibility(View.VISIBLE);
                    mEmailSection.setVisibility(View.VISIBLE);

                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setEnabled(true);

                    mCodeSent.setVisibility(View.GONE);
                    mCountdown.setVisibility(View.GONE);

                    mCreateSend.setVisibility(View.GONE);
                    mNeverGet.setVisibility(View.VISIBLE);
                    mNavigation.setVisibility(View.GONE);
                    break;
                // Shows the countdown and hides never-get while the callback is awaited. Each
                // entry starts a fresh counter.
                case REGISTRATION_STATE_PENDING:
                    setNumberSectionEnabled(false);
                    mCodeSection.setVisibility(View.VISIBLE);
                    mUserPasswordSection.setVisibility(View.VISIBLE);
                    mUserPasswordConfirmSection.setVisibility(View.VISIBLE);
                    mZipSection.setVisibility(View.VISIBLE);
                    mEmailSection.setVisibility(View.VISIBLE);

                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setEnabled(true);

                    mCodeSent.setVisibility(View.GONE);
                    mCountdown.setVisibility(View.VISIBLE);

                    mCreateSend.setVisibility(View.GONE);
                    mNeverGet.setVisibility(View.GONE);
                    mNavigation.setVisibility(View.GONE);

                    fireCountdown();
                    break;
                // Keeps the form visible but disables the verify button so step two cannot be sent
                // twice while a request is running.
                case REGISTRATION_STATE_CODE_BTN_PRESSED:
                    finishCounter();

                    setNumberSectionEnabled(false);
                    mCodeSection.setVisibility(View.VISIBLE);
                    mUserPasswordSection.setVisibility(View.VISIBLE);
                    mUserPasswordConfirmSection.setVisibility(View.VISIBLE);
                    mZipSection.setVisibility(View.VISIBLE);
                    mEmailSection.setVisibility(View.VISIBLE);

                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setVisibility(View.VISIBLE);
                    mActivateSend.setEnabled(false);

                    mCodeSent.setVisibility(View.GONE);
                    mCountdown.setVisibility(View.GONE);

                    mCreateSend.setVisibility(View.GONE);
                    mNeverGet.setVisibility(View.VISIBLE);
                    mNavigation.setVisibility(View.GONE);
                    break;
                    
                // The number entry is restored like START, and the counter is stopped here too.
                case REGISTRATION_STATE_PROBLEM:
                    finishCounter();
                    
                    setNumberSectionEnabled(true);
                    mCreateSend.setVisibility(View.VISIBLE);
                    mCodeSection.setVisibility(View.GONE);
                    mUserPasswordSection.setVisibility(View.GONE);
                    mUserPasswordConfirmSection.setVisibility(View.GONE);
                    mZipSection.setVisibility(View.GONE);
                    mEmailSection.setVisibility(View.GONE);

                    mActivateSend.setVisibility(View.GONE);
                    mCodeSent.setVisibility(View.GONE);
                    mCountdown.setVisibility(View.GONE);
                    mNeverGet.setVisibility(View.GONE);
                    mNavigation.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Enabling restores the number title and colour and hides Back. Disabling locks the number
         * and spinner, shows the activation-code title and the Back button, and greys the number.
         */
        private void setNumberSectionEnabled(boolean enable) {
            mNumber.setEnabled(enable);
            if (enable) {
                mCountriesSpinner.setEnabled(enable);
                mTitle.setText(mContext.getString(R.string.registration_use_number));
                mBack.setVisibility(View.GONE);
                mNumber.setTextColor(mContext.getResources().getColor(R.color.registration_number));
            } else {
                mCountriesSpinner.setEnabled(enable);
                mTitle.setText(mContext.getString(R.string.registration_enter_activation_code));
                mBack.setVisibility(View.VISIBLE);
                mNumber.setTextColor(mContext.getResources().getColor(R.color.registration_number_disabled));
            }
        }
    }
}
