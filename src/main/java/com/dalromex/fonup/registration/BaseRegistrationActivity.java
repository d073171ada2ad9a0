/*
 * Shared base for registration screens: it sets the subclass layout, wires the terms and privacy
 * buttons to a web view, and fills a country spinner preselected from the SIM country. Country
 * rows are plain strings carrying an ISO code in square brackets and a dialling code between "(+"
 * and ")", and the lookup helpers search that text. On success the dialogs lead to
 * setUserDataAndGo. It saves credentials and flags in the settings and may start a number request
 * whose reply replaces the display name, then opens Main and finishes. mCurrentPosition tracks the
 * spinner selection and feeds getChosenCountryPrefix.
 */
package com.dalromex.fonup.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalromex.fonup.Main;
import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.auth.AccountAuthenticatorService;
import com.dalromex.fonup.dialer.SimpleWebView;
import com.dalromex.fonup.features.did.AreaOffer;
import com.dalromex.fonup.features.did.CountryOffer;
import com.dalromex.fonup.features.did.DidNumber;
import com.dalromex.fonup.features.did.DidOfferProvider;
import com.dalromex.fonup.features.did.IDidOfferProvider;
import com.dalromex.fonup.settings.SettingsEditor;
import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public abstract class BaseRegistrationActivity extends VippieActivity {

	
	protected LinearLayout mTermsSection;
	protected Button mTerms;
	protected Button mPrivacy;


	public static final long VIPPIE_LOGO_HIDE_DELAY = 500L;
	/**
	 * Index of the selected country row, kept in step with the spinner by
	 * setupCountryChooseListener and reset to 0 when nothing is selected.
	 */
	protected int mCurrentPosition = 0;
	
	/**
	 * Created along with the activity, so it is bound to the main thread; number-list replies from
	 * DidOfferProvider are posted through it.
	 */
	protected Handler mHandler=new Handler();
	protected CountryAdapter mCountriesAdapter;
	protected Spinner mCountriesSpinner;
	protected Context mContext;
	private DidOfferProvider mProvider;
	
	/**
	 * Subclasses supply the layout, which must contain the terms, privacy, terms section and
	 * country spinner ids that setupBasicRegUi looks up.
	 */
	protected abstract int getLayoutID();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before views are looked up, and the buttons and
		// spinner must be found before listeners are attached. The adapter must also exist before
		// setupCountriesSpiner searches it; mContext is set for createDidofferProvider and
		// checkNumberCountry.
		super.onCreate(savedInstanceState);
		setLayout();
		mContext=this;
		setupBasicRegUi();
		setupTermsListener();
		setupPrivacyListener();
		initCountriesSpiner();
		setupCountriesSpiner();
		setupCountryChooseListener();
	}

	
	protected void setLayout() {
		setContentView(getLayoutID());
	}
	
	private void setupBasicRegUi() {
		mTerms = (Button) findViewById(R.id.registration_terms);
		mPrivacy = (Button) findViewById(R.id.registration_privacy);
		mTermsSection = (LinearLayout) findViewById(R.id.terms);
		mCountriesSpinner=(Spinner)findViewById(R.id.registration_country_spiner);
	}

	
	protected void openLegalWebView() {
		// Opens the terms URI from resources in SimpleWebView with zooming forced on;
		// openPrivacyPolicyWebView does the same with the privacy URI.
		final String uri = getString(R.string.dialer_eula);
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}

	protected void openPrivacyPolicyWebView() {
		final String uri = getString(R.string.dialer_privacy);
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, uri);
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}

	
	protected void setupTermsListener() {

		mTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLegalWebView();
			}
		});
	}

	protected void setupPrivacyListener() {
		mPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacyPolicyWebView();
			}
		});

	}
	
	
	protected void showExistingAccountDialog(final String login,final String password,final String countryCode,final String displayname, final String number) {
		// When the activity is already finishing, no dialog is shown and onExistingAccount is not
		// reached from here; otherwise OK leads on to saving the account and opening Main.
		if(!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String dialogText = provideExistingAccountText();
			builder.setTitle(R.string.app_name).setMessage(dialogText)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onExistingAccount(login,password,countryCode,displayname,number);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Same as the five-argument form, but balanceType is carried through to the six-argument
	 * onExistingAccount.
	 */
	protected void showExistingAccountDialog(final String login, final String password,final String countryCode, final String displayname,
			final String number,
			final boolean balanceType) {
		if(!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String dialogText = provideExistingAccountText();
			builder.setTitle(R.string.app_name).setMessage(dialogText)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onExistingAccount(login,password,countryCode,displayname,number,balanceType);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}



	/**
	 * Subclasses can override this to change the dialog message.
	 */
	protected String provideExistingAccountText() {
		return getText(R.string.registration_existing_account).toString();
	}

	
	/**
	 * Differs from showExistingAccountDialog only in its message; OK here also goes to
	 * onExistingAccount.
	 */
	protected void showAccountActivated(final String login,final String password,final String countryCode,final String displayname,final String number) {
		if(!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String dialogText = provideActivatedAccountText();
			builder.setTitle(R.string.app_name).setMessage(dialogText)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onExistingAccount(login,password,countryCode,displayname,number);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	protected void showAccountActivated(final String login, final String password,final String countryCode, final String displayname,
			final String number,
			final boolean balanceType) {
		if(!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String dialogText = provideActivatedAccountText();
			builder.setTitle(R.string.app_name).setMessage(dialogText)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onExistingAccount(login,password,countryCode,displayname,number,balanceType);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	protected String provideActivatedAccountText() {
		return getText(R.string.registration_activated_account).toString();
	}

	
	/**
	 * Hook for subclasses; by default it saves the user data and moves on to Main.
	 */
	protected void onExistingAccount(String login,String password,String comuntryCode,String displayname,String number) {
		setUserDataAndGo(login, password,comuntryCode,displayname,number);
	}

	protected void onExistingAccount(String login,String password,String comuntryCode,String displayname,String number,boolean balanceType) {
		setUserDataAndGo(login, password,comuntryCode,displayname,number,balanceType);
	}


	/**
	 * Writes login, password, country code and number, clears the first-run flag, sets registered,
	 * then commits once. The display name falls back to number when displayname is null or empty,
	 * so displayname "" and number "48123" store "48123".
	 */
	protected void setUserDataAndGo(final String login,final String password,final String country,final String displayname,final String number) {
		Log.d("BaseRegistrationActivity: saving userData to prefs");
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_user_name").setValue(login);
		editor.get("settings_key_password").setValue(password);
		editor.get("settings_key_first_run").setValue(false);
		editor.get("settings_key_registered").setValue(true);
		editor.get("settings_key_country_code").setValue(country);
		editor.get("settings_key_registration_username").setValue(number);
		editor.get("settings_key_display_name").setValue(!StringUtils.isNullOrEmpty(displayname)?displayname:number);
		editor.commit();
		// Only when the saved balance type is set does it ask DidOfferProvider for numbers; that
		// reply can later overwrite the display name stored above.
		if(VippieApplication.getSettings().getBalanceType()) {
			createDidofferProvider();
			mProvider.getNumbers();
		}
		final Intent i = new Intent(BaseRegistrationActivity.this,Main.class);
		// Main is started with CLEAR_TOP, and finish removes this registration screen from the
		// back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}



	/**
	 * Same steps as the five-argument form, plus balanceType stored under hide_balance in the same
	 * commit.
	 */
	protected void setUserDataAndGo(final String login, final String password,final String country, final String displayname,
			final String number,final boolean balanceType) {
		Log.d("BaseRegistrationActivity: saving userData to prefs");
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_user_name").setValue(login);
		editor.get("settings_key_password").setValue(password);
		editor.get("settings_key_first_run").setValue(false);
		editor.get("settings_key_registered").setValue(true);
		editor.get("settings_key_country_code").setValue(country);
		editor.get("settings_key_registration_username").setValue(number);
		editor.get("settings_key_display_name").setValue(!StringUtils.isNullOrEmpty(displayname)?displayname:number);
		editor.get("hide_balance").setValue(balanceType);
		editor.commit();
		if(VippieApplication.getSettings().getBalanceType()) {
			createDidofferProvider();
			mProvider.getNumbers();
		}
		final Intent i = new Intent(BaseRegistrationActivity.this,Main.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Of the callbacks, only onNumbersList acts: it posts to mHandler and sets the display name to
	 * the first returned number, leaving it unchanged for an empty list. It uses settings only and
	 * none of this activity's views.
	 */
	private void createDidofferProvider() {
		mProvider=new DidOfferProvider(mContext, new IDidOfferProvider() {
			
			@Override
			public void onRequestStart() {
				
			}
			
			@Override
			public void onRequestEnd() {
				
			}
			
			@Override
			public void onRemoveResponse(String removeCode) {
				
			}
			
			@Override
			public void onNumbersList(final ArrayList<DidNumber> list) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						SettingsEditor editor = VippieApplication.getSettings().getEditor();
						if(!list.isEmpty()) {
							editor.get("settings_key_display_name").setValue(list.get(0).number);
						}
						editor.commit();
						
					}
				});
				
			}
			
			@Override
			public void onCommunicationError() {
				
			}
			
			@Override
			public void onCountryList(TreeMap<String, CountryOffer[]> countryList) {
				
			}
			
			@Override
			public void onBuyResponse(DidNumber number) {
				
			}
			
			@Override
			public void onBuyErrorUnknown() {
				
			}
			
			@Override
			public void onBuyErrorNoFounds() {
				
			}
			
			@Override
			public void onAreaList(ArrayList<AreaOffer> areaList) {
				
			}
		});
		
	}

	private void registerContactAccountsIfNoExist() {
		// The same app-name string serves as the account name and, hashed by StringUtils.md5, as
		// its password.
		final String username = getString(R.string.app_name);
		final String pass = getString(R.string.app_name);
		boolean isVippieAccountAdded = AccountAuthenticatorService.hasAccount(this, username);
		Log.v("BaseRegistrationActivity vippieId account added: " + isVippieAccountAdded);
		// The account is always added, regardless of the check above
		isVippieAccountAdded = false;
		if (!isVippieAccountAdded) {
			final Account account = new Account(username, "com.vippieid");
			final AccountManager am = AccountManager.get(this);
			final String md5pass = StringUtils.md5(pass);
			// addAccountExplicitly returns false when the account is not added, for example when
			// it already exists; the result is only logged.
			final boolean accountCreated = am.addAccountExplicitly(account, md5pass, null);
			Log.d("BaseRegistrationActivity vippieId account " + accountCreated);
			
		}
	}


	protected String getRegistrationNumber() {
		final Settings settings = VippieApplication.getSettings();
		return settings.getRegistrationNumber();
	}

	
	protected void initCountriesSpiner() {
		// The find and extract helpers below read this adapter's rows as text.
		mCountriesAdapter = new com.dalromex.fonup.registration.id.CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
	}


	protected void setupCountriesSpiner() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getSimCountryIso gives a lowercase ISO code, or an empty string when unavailable;
		// findCountryPosByIso uppercases it and falls back to row 0.
		final String iso = telephony.getSimCountryIso();
		Log.d("Recieved countryIso: " + iso);
		mCurrentPosition = findCountryPosByIso(iso);
		mCountriesSpinner.setSelection(mCurrentPosition);
	}

	
	protected void setupCountryChooseListener() {
		mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCurrentPosition = 0;

			}
		});
	}


	protected PhoneNumberUtil.Country checkNumberCountry(String number) {
		// The selected spinner item is cast to String and passed to PhoneNumberUtil together with
		// the number.
		final String selectedCountry = (String) mCountriesSpinner.getSelectedItem();
		final PhoneNumberUtil extracter = new PhoneNumberUtil(mContext);
		final PhoneNumberUtil.Country result = extracter.getCountryForNumberWithDefault(number,selectedCountry);
		Log.d(String.format("BaseRegistrationActivity: checkNumberCountry for number: %s result: %s", number, result));
		return result;
	}

	
	protected String getChosenCountryPrefix() {
		// Takes the text between "(+" and the next ")" in the chosen row, so a row containing
		// "[PL]" and "(+48)" gives "48"; the row must contain both markers.
		final String row = mCountriesAdapter.getItem(mCurrentPosition).toString();
		final int begin = row.indexOf("(+") + 2;
		final int end = row.indexOf(")", begin);
		return row.substring(begin, end);
	}


	/**
	 * Returns the first row whose text contains the uppercased ISO code in brackets, so "pl"
	 * matches "[PL]"; an empty code or no match gives 0, the first row.
	 */
	protected int findCountryPosByIso(String iso) {
		if (!iso.equals("")) {
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
					return i;
				}
			}
		}
		return 0;
	}


	/**
	 * Matches the whole "(+cc)" form, so "4" does not match a "(+48)" row; an empty or unmatched
	 * code gives 0.
	 */
	protected int findCountryPosByCc(String cc) {
		if (!cc.equals("")) {
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("(+" + cc + ")")) {
					return i;
				}
			}
		}
		return 0;
	}


	/**
	 * Same search as findCountryPosByIso, but returns that row's dialling code, or an empty string
	 * when nothing matches.
	 */
	protected String findCountryCcByIso(String iso) {
		if (!iso.equals("")) {
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
					return extractCountryCode(mCountriesAdapter.getItem(i).toString());
				}
			}
		}
		return "";
	}

	
	/**
	 * Returns the text after the first "(+" up to the first ")" in the row, or an empty string
	 * when that ")" does not come after the start; any exception is logged and also yields an
	 * empty string.
	 */
	protected String extractCountryCode(String countryRow) {
		String s = "";
		try {
			final int start = countryRow.indexOf("(+") + "(+".length();
			final int end = countryRow.indexOf(")");
			if (start > -1 && end > start)
				s = countryRow.substring(start, end);
		} catch (Exception e) {
			Log.e("Error getting country code from iso", e);
		}
		return s;
	}


	/**
	 * Joins the two parts with no separator, so "48" and "123456" give "48123456"; subclasses may
	 * override this.
	 */
	protected String prepareDisplayName(String countryCode, String rawNumber) {
		return countryCode + rawNumber;
	}

}
