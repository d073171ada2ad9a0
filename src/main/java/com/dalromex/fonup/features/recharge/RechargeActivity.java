/*
 * Shows a recharge screen with a purchasable amount list, a per-country call and SMS rate browser,
 * the current balance, and rows for numbers and promo codes. When the balance-type setting is
 * false, onCreate first needs a registered SIP session and a payments provider that reports
 * support; otherwise it shows a closing dialog and returns. Once support is confirmed, the
 * observer starts a SOAP request whose parsed amounts fill the list, and a row click asks the
 * provider to buy that product. Balance, rate and promo results arrive off the UI thread and are
 * posted back through mHandler or runOnUiThread before views are touched.
 */
package com.dalromex.fonup.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.FeaturesManager;
import com.dalromex.fonup.features.balance.IBalanceHandler;
import com.dalromex.fonup.features.did.DidActivity;
import com.dalromex.fonup.features.profile.dialog.EnterPromoCode;
import com.dalromex.fonup.features.rates.IRatesProvider;
import com.dalromex.fonup.features.rates.RateEntries;
import com.dalromex.fonup.features.rates.RatesListAdapter;
import com.dalromex.fonup.features.rates.RatesProvider;
import com.dalromex.fonup.http.SoapAction;
import com.dalromex.fonup.http.SoapActionResponse;
import com.dalromex.fonup.http.SoapRequestAsyncTask;
import com.dalromex.fonup.payment.ConstantsUtils;
import com.dalromex.fonup.payment.PaymentsObserver;
import com.dalromex.fonup.payment.PaymentsProvider;
import com.dalromex.fonup.widget.LinearListView;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;

public class RechargeActivity extends VippieActivity {

    private static final String PROMO_CODE_OK = "200";
    private static final String PROMO_CODE_INCORRECT = "455";
	private static final String PROMO_CODE_ERROR = "500";
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SIP_NOT_REGISTERED = 3;
	private PaymentsProvider mPaymentProvider;
	/**
	 * Registered with the payments provider in onCreate and again in each onStart, and
	 * unregistered in onStop, so purchase callbacks only arrive while the screen is visible.
	 */
	private RechargeActivity.RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();
	private LinearListView mRechargeList;
	private CountryAdapter mCountriesAdapter;
	private RatesProvider mRatesProvider;
	private RatesListAdapter mCallRatesAdapter;
	private RatesListAdapter mSmsRatesAdapter;
	private LinearListView mCallRates;
	private LinearListView mSmsRates;
	private Spinner mCountriesSpinner;
	/**
	 * Spinner index and the ISO code parsed from it; onNothingSelected resets them to 0 and "".
	 */
	private int mCurrentPosition = 0;
	private String mCurrentCC = "";
	/**
	 * Swallows the first onItemSelected call, which the spinner makes on its own after the adapter
	 * is set, so rates are only fetched when the user picks a country.
	 */
	private boolean firstStart = true;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; every result
	 * coming from a provider callback goes through it.
	 */
	private Handler mHandler = new Handler();
	private ScrollView mScrollView;
	private TextView mCallRatesLabel;
	private TextView mSmsRatesLabel;
	private TextView mTitle;
	private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("0");
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
	private TextView mBalanceText;
	private LinearLayout mBalanceContainer;
	private String mAccountType;
	private LinearLayout mPlans;
	private LinearLayout mNumbers;
	private LinearLayout mPromo;
	private EnterPromoCode showEnterPromoCodeDialog;
	private TextView mOffers;

	private IBalanceHandler mBalanceHandler;
    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

        @Override
        public void onBalance(final String balance) {
            // The balance handler may call back from any thread, so the TextView update is posted
            // to the main thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    parseBalanceAndSet(balance);
                }
            });
        }

        @Override
        public void onError() {
        }

    };

    private void parseBalanceAndSet(String balance) {
        mBalanceText.setText(balance);
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_list);
		initLayoutWidgets();
		initRatesWidets();
		setupRatesLabels();
		// With balance type false, billing is needed; each early return below skips
		// setupRatesProvider, and the dialog it shows finishes the activity on OK.
		if (!VippieApplication.getSettings().getBalanceType()) {
			if(!VippieApplication.getSipManager().isRegistered())
			{
				showDialog(DIALOG_SIP_NOT_REGISTERED);
				return;
			}
			
			mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(this);
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
			mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);
			// isPaymentsSupported is checked after the observer is registered, so a later
			// onPaymentSupported callback is not missed.
			if (!mPaymentProvider.isPaymentsSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
				return;
			}
		} 
		setupRatesProvider();
	}
	
	/**
	 * The provider's onRates may run off the main thread, so handleRates is posted through
	 * mHandler before the adapters change.
	 */
	private void setupRatesProvider() {
		IRatesProvider providerIterface = new IRatesProvider() {

			@Override
			public void onRates(final RateEntries entries) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						handleRates(entries);
					}
				});

			}
		};
		mRatesProvider = new RatesProvider(this);
		mRatesProvider.setRatesProvider(providerIterface);
	}
	
	private void initLayoutWidgets() {
		mScrollView = (ScrollView) findViewById(R.id.recharge_scrollview);
		mRechargeList = (LinearListView) findViewById(R.id.recharge_list);

		// billing service: 1 = Google Play, 2 = Amazon
		switch (1) {
			case 1:
				mAccountType = "Google Play";
				break;
			case 2:
				mAccountType = "Amazon";
				break;
		}
		mBalanceContainer = (LinearLayout)findViewById(R.id.recharge_balance_container);
		// Only made visible here; when balance type is true the container keeps whatever
		// visibility the layout gives it.
		if(!VippieApplication.getSettings().getBalanceType()) {
			mBalanceContainer.setVisibility(View.VISIBLE);
		} 
		mBalanceText = (TextView) findViewById(R.id.recharge_balance);
        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        String currentBalance = null;
        // The listener is registered before reading the cached balance, so the text shows at once
        // if a value is known and updates when a new one arrives; null leaves the layout text as
        // is.
        if(mBalanceHandler != null) {
            mBalanceHandler.registerListener(mBalanceListener);
            currentBalance = mBalanceHandler.getCurrentBalance();
        }
        if(currentBalance !=  null) {
            parseBalanceAndSet(currentBalance);
        }
        
        mPlans = (LinearLayout) findViewById(R.id.row_plans);
        mNumbers = (LinearLayout) findViewById(R.id.row_numbers);
        mPromo = (LinearLayout) findViewById(R.id.row_promo_codes);
        mOffers = (TextView) findViewById(R.id.offers);
        // Numbers and promo rows are shown and clickable only when balance type is false, matching
        // the billing path chosen in onCreate.
        setupNumbersRow();
        setupPlansRow();
        setupOffersLabel();
        setupPromoCodesRow();
	}

    private void setupOffersLabel() {
         if (VippieApplication.getSettings().getBalanceType()) {
            mOffers.setVisibility(View.GONE);
        } else {
            mOffers.setVisibility(View.VISIBLE);
        }
        
    }
	
    private void setupPlansRow() {
       //for now it's set not visible
         mPlans.setVisibility(View.GONE);
    }

    private void setupNumbersRow() {
        //this list has DIDs list
        if (!VippieApplication.getSettings().getBalanceType()) {
            mNumbers.setVisibility(View.VISIBLE);        
            mNumbers.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    startActivity(new Intent(getApplicationContext(), DidActivity.class));
                }
            });
        } else {
            mNumbers.setVisibility(View.GONE);
        }
        
    }

    private void setupPromoCodesRow() {
        if (!VippieApplication.getSettings().getBalanceType()) {
            mPromo.setVisibility(View.VISIBLE);        
            mPromo.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    showEnterPromoCodeDialog();
                }
            });
        } else {
            mPromo.setVisibility(View.GONE);
        }
        
    }
	
	/**
     * Shows dialog window to enter Vippie promo code.
     */
    private void showEnterPromoCodeDialog() {
        Log.d("MyProfileActivity: showSetVippieIdDialog");
        
        showEnterPromoCodeDialog = new EnterPromoCode(this);
        // The OK handler reads the code, swaps the button for a progress indicator, then sends the
        // code on a new thread so the network call does not block the UI;
        // handleResponseForPromoCode swaps them back or dismisses.
        showEnterPromoCodeDialog.setOkBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String code = showEnterPromoCodeDialog.getUserInputCode();
                showEnterPromoCodeDialog.switchVisibilityOfBtnAndProgress();
                new Thread() {

                    @Override
                    public void run() {
                        fireEnterPromoCode(code);
                    }
                }.start();
            }
        });
        showEnterPromoCodeDialog.show();
    }
	
    /**
     * Runs on the worker thread started by the dialog; the response string is compared against
     * PROMO_CODE_OK and PROMO_CODE_INCORRECT once it is back on the UI thread.
     */
    protected void fireEnterPromoCode(String code) {
        PromoCodeManager pmgr = new PromoCodeManager();
        String response = pmgr.setPromoCodeManagerPin(code);
        handleResponseForPromoCode(response);
    }
    
    /**
     * Runs on the UI thread because the dialog and toasts must be touched there. Only the OK code
     * dismisses the dialog as accepted. Any other response, null or the "" of a failed request
     * included, keeps it open.
     */
    private void handleResponseForPromoCode(final String response) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (PROMO_CODE_INCORRECT.equals(response)) {
                    showEnterPromoCodeDialog.setHintMsg(R.string.set_code_incorrect);
                    showEnterPromoCodeDialog.switchVisibilityOfBtnAndProgress();
                } else if (!PROMO_CODE_OK.equals(response)) {
                    showMessageInToast(R.string.set_username_server_error_try_again_later);
                    showEnterPromoCodeDialog.switchVisibilityOfBtnAndProgress();
                } else {
                    showEnterPromoCodeDialog.dismiss();
                    showMessageInToast(R.string.set_code_ok);
                }
            }
        });

    }
    
    private void showMessageInToast(int message) {
        showMessageInToast(getString(message));
     
    }
    
    private void showMessageInToast(String message) {
        Toast tost = Toast.makeText(this, message, Toast.LENGTH_LONG);
        tost.show();
    }
	
	private void initRatesWidets() {
		mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
		mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
		mCountriesSpinner = (Spinner) findViewById(R.id.rates_country_spiner);
		mCallRates = (LinearListView) findViewById(R.id.rates_cr);
		mSmsRates = (LinearListView) findViewById(R.id.rates_sr);
		mTitle = (TextView) findViewById(R.id.recharge_title);
		if (VippieApplication.getSettings().getBalanceType()) {
			mTitle.setText(R.string.more_rates);
		}
		// Adapters start empty, which is why setupRatesLabels in onCreate hides both rate labels
		// until rates arrive.
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
		mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				mCurrentPosition = position;
				mCurrentCC = getChosenCountryIso();
				if (!firstStart) {
					getRates(mCurrentCC);
				} else {
					firstStart = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				mCurrentPosition = 0;
				mCurrentCC = "";
			}
		});
		mCallRatesAdapter = new RatesListAdapter(this);
		mCallRates.setAdapter(mCallRatesAdapter);
		mSmsRatesAdapter = new RatesListAdapter(this);
		mSmsRates.setAdapter(mSmsRatesAdapter);
	}
	
	private void getRates(String currentCC) {
		mRatesProvider.provideCountryRates(currentCC);
	}

	/**
	 * Runs on the main thread. Both lists are refilled, then the labels are shown or hidden by
	 * emptiness, and the scroll is posted so it runs after the current message rather than during
	 * the update.
	 */
	private void handleRates(RateEntries rates) {
		mCallRatesAdapter.setEntries(rates.getCallRatesList());
		mCallRatesAdapter.notifyDataSetChanged();
		mSmsRatesAdapter.setEntries(rates.getSmsRatesList());
		mSmsRatesAdapter.notifyDataSetChanged();
		setupRatesLabels();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				scrollForRates();
			}
		});
	}
	
	private void scrollForRates() {
		// Scrolls down by the screen height less 100 pixels to bring the rate lists into view; on
		// a 1920-pixel display that is 1820, and ScrollView stops at the end of its content.
		int x = getWindow().getWindowManager().getDefaultDisplay().getHeight()-100;
		mScrollView.scrollBy(0, x);
	}

	private void setupRatesLabels() {
		// A label is shown only when its list has entries, so a country without SMS rates shows no
		// SMS heading.
		if(mCallRatesAdapter.isEmpty()) {
			mCallRatesLabel.setVisibility(View.GONE);
		} else {
			mCallRatesLabel.setVisibility(View.VISIBLE);
		}
		if(mSmsRatesAdapter.isEmpty()) {
			mSmsRatesLabel.setVisibility(View.GONE);
		} else {
			mSmsRatesLabel.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Expects the item text to carry the ISO code in square brackets: "Poland (+48) [PL]" gives "PL".
	 * Without '[' the search starts at index 0, and without ']' substring throws.
	 */
	private String getChosenCountryIso() {
		String row = mCountriesAdapter.getItem(mCurrentPosition).toString();
		int begin = row.indexOf('[') + 1;
		int end = row.indexOf(']', begin);
		return row.substring(begin, end);
	}
	
	private void requestPurchaseOnItemClick(int position) {
		// The list has no adapter until the amount request succeeds, and a row's entry can be
		// null, so both are checked before asking for a purchase.
		ChargeAmountsAdapter listAdapter = (ChargeAmountsAdapter) mRechargeList.getAdapter();
		if(listAdapter != null) {
			RechargeAmount item = listAdapter.getItem(position);
			if(item != null) {
				// A false return from requestPurchase shows the billing-not-supported dialog,
				// which finishes the activity on OK.
				if(!mPaymentProvider.requestPurchase(item.getProductId())) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			} 
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        if (mPaymentProvider != null) {
            mPaymentProvider.registerObserver(mRechargePaymentsObserver);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        if (mPaymentProvider != null) {
			// Paired with the registerObserver in onStart.
			mPaymentProvider.unregisterObserver();
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBalanceHandler != null) {
            mBalanceHandler.unregisterListener(mBalanceListener);
            mBalanceHandler = null;
        }
        if (mPaymentProvider != null) {
			// The provider is closed only on destroy; a null provider means onCreate took the
			// balance-type path or returned early.
			mPaymentProvider.close();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(getString(R.string.billing_cannot_connect_title, mAccountType), getString(R.string.billing_cannot_connect_message, mAccountType));
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(getString(R.string.billing_not_supported_title), getString(R.string.billing_not_supported_message));
			break;
		case DIALOG_SIP_NOT_REGISTERED:
			dialog = createDialog(getString(R.string.billing_not_supported_title), getString(R.string.regstate_default_error));
			break;
		}
		return dialog;
	}

	/**
	 * Every dialog is non-cancelable and its only button finishes the activity, so each of these
	 * errors ends the recharge screen.
	 */
	private Dialog createDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(title != null) {
			builder.setTitle(title);
		}
		builder.setIcon(android.R.drawable.stat_sys_warning)
			   .setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok,
				        new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   RechargeActivity.this.finish();
				           }
			   });
		return builder.create();
	}


	
	private class RechargePaymentsObserver implements PaymentsObserver {

		public void onPaymentSupported(boolean supported) {
			// On support, the amount list is fetched with a progress dialog; its result is what
			// makes purchases possible.
			if(supported) {
			    GetRechargeAmountListSoapRequest request = new GetRechargeAmountListSoapRequest(RechargeActivity.this, true);
			    request.execute();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState responseState) {
		     // Purchase outcomes are only logged; the screen changes nothing on any state.
		     Log.d(String.format("RechargeActivity: Purchase finished with state: %s", responseState.name()));
		}
	}
	
	private class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {
		
	    /**
	     * The same action object builds the request in getRequest and parses the reply, so the two
	     * always agree on the SOAP call.
	     */
	    private SoapAction action =  new SoapAction.ChargeAmountsSoapAction();

		public GetRechargeAmountListSoapRequest(Context context, boolean showProgressDialog) {
			super(context, showProgressDialog);
		}

		@Override
		public void onResponseResult(SoapActionResponse response) {
			// On failure the list keeps no adapter, so no amounts are shown and row clicks cannot
			// happen.
			if(response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
				RechargeAmount[] result = (RechargeAmount[]) action.parseResponse(response.getResponse());
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(result)));
				mRechargeList.setAdapter(new ChargeAmountsAdapter(RechargeActivity.this, R.layout.recharge_list_row, result));
			} else {
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
			}
		}
		
		@Override
		public SoapAction getRequest() {
			return action;
		}
	}
	
	class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {
		
		private static final int VALUE_BG_IMAGES_AMOUNT = 5;
		private final RechargeAmount[] mAmountsArray;
		
		public ChargeAmountsAdapter(Context context, int textViewResourceId, RechargeAmount[] objects) {
			super(context, textViewResourceId, objects);
			mAmountsArray = objects;
		}

		/**
		 * Recycled rows are reused. Each branch sets both texts and the amount background, so
		 * nothing stale from an earlier row remains.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				row = mInflater.inflate(R.layout.recharge_list_row, null);
			} 
			if(mAmountsArray != null) {
				// Indexed straight from the array passed to the constructor, so position must lie
				// within it; a null entry keeps the row's previous texts but still gets a fresh
				// click listener.
				RechargeAmount entity = mAmountsArray[position];
				if(entity != null) {
					TextView mDesc = (TextView) row.findViewById(R.id.recharge_row_desc);
					TextView mValue = (TextView) row.findViewById(R.id.recharge_row_value);
					ImageView mValueBg = (ImageView) row.findViewById(R.id.row_value_bg);
					if(entity.getAmount() != null) {
						mDesc.setText(getText(R.string.recharge_entry_text));
						// Amounts are shown with no decimals, so 4.99 displays as "5" under
						// DecimalFormat's default half-even rounding.
						mValue.setText(VALUE_WITH_CURR.format(entity.getAmount()));
						mValueBg.setImageDrawable(getValueBgForPosition(position));
					} else if(entity.getDescription() != null) {
						mDesc.setText(entity.getDescription());
						mValue.setText("");
						mValueBg.setImageDrawable(null);
					} else {
						mDesc.setText("");
						mValue.setText("");
						mValueBg.setImageDrawable(null);
					}
				}
				// The listener is set on every bind because recycled rows must purchase for their
				// current position.
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						requestPurchaseOnItemClick(position);
						
					}
				});
			}
			return row;
		}

		public Drawable getValueBgForPosition(int position) {
			// Backgrounds cycle through five drawables by position: position 7 gives 7 % 5 = 2 and
			// so buy2.
			int which = position % VALUE_BG_IMAGES_AMOUNT;
			Drawable drawable;
			switch (which) {
				case 0: 
					drawable = getResources().getDrawable(R.drawable.buy);
					break;
				case 1:
					drawable = getResources().getDrawable(R.drawable.buy1);
					break;
				case 2:
					drawable = getResources().getDrawable(R.drawable.buy2);
					break;
				case 3:
					drawable = getResources().getDrawable(R.drawable.buy3);
					break;
				case 4:
					drawable = getResources().getDrawable(R.drawable.buy4);
					break;
				default: 
					drawable = getResources().getDrawable(R.drawable.buy);
					break;
			}
			return drawable;
		}
	}

}
