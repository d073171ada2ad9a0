/*
 * A popup version of ContactsActivity in pick layout, with a close button and an optional dialpad.
 * The dialpad button appears only in the transfer-pick and add-pick modes, where it toggles the
 * dialpad. The dialpad's call key does different things by mode. In transfer mode it returns a SIP
 * uri built from the typed number as the result. In add mode it places a GSM call. Either way the
 * popup then closes. Picking a contact opens ContactInfoActivityPopup with the current mode and a
 * panel mask, then this popup finishes.
 */
package com.dalromex.fonup.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.widget.Dialpad;
import com.dalromex.fonup.dialer.widget.DialpadContacts;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipServersManager;
import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class ContactsActivityPopup extends ContactsActivity {
	private DialpadContacts mDialpad;
	private ImageView mCloseButton;
	private ImageView mDialpadButton;
	private boolean dialpadMode = false;
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this call comes
		// ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		super.setContactsViewForPick();
		
		mCloseButton = (ImageView) findViewById(R.id.close_btn);		
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		mDialpad = (DialpadContacts) findViewById(R.id.popup_dialpad);
		mDialpad.setOnlyDigits(true);
		mDialpad.setCustomView();
		mDialpad.setListener(getDialpadListener());
		
		mDialpadButton = (ImageView) findViewById(R.id.dialpad_btn);
		// Reads mActivityMode, so it has to run after super.onCreate.
		setupDialpadBtn();		
		
	}
	
	private void setupDialpadBtn() {
		// The two pick modes attach the same toggle listener. Every other mode hides the button,
		// so the dialpad cannot be opened there.
		switch(mActivityMode)
		{	
			case PICK_PHONE_NUMBER_FOR_TRANSFER:
				mDialpadButton.setVisibility(View.VISIBLE);
				mDialpadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						switchDialpadMode();
					}
				});
				break;			
			case PICK_PHONE_NUMBER_FOR_ADD:
				mDialpadButton.setVisibility(View.VISIBLE);
				mDialpadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						switchDialpadMode();
					}
				});
				break;	
			default:
				mDialpadButton.setVisibility(View.GONE);
				break;
		}
	}
	
	private Dialpad.DialpadListener getDialpadListener() {
		return new Dialpad.DialpadListener() {
			
			@Override
			public void onNumberChanged(String number, int length) {
				
			}
			
			@Override
			public void onKeyPressed(int resId) {
				// Only the call key acts; the other listener callbacks are left empty on purpose.
				if (resId == R.id.dialpad_btn_dialer_call) {
					actionFromDialpad();
				}
				
			}
			
			@Override
			public void onHideDialpad() {
				
			}
			
			@Override
			public void onRateResult(ICheckRateHandler.RateInfo info) {
							
			}

			@Override
			public void onVoiceMail() {
				
			}

			@Override
			public void isVippieNumber(boolean isVippie) {
				
			}
		};
	}

	private void actionFromDialpad()
	{
		switch(mActivityMode)
		{			
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			returnForTransfer(mDialpad.getNumber());
			break;
		case PICK_PHONE_NUMBER_FOR_ADD:
			callFromDialpad();
			break;
			
		default:
				break;
		}
		// Runs after every branch, including the default one, so the call key always closes the
		// popup.
		finish();
	}
	
	private void switchDialpadMode() {
		// Starts as false, so the first press shows the dialpad and the next press hides it.
		dialpadMode = !dialpadMode;
		setDialpadVisible(dialpadMode);
	}
	
	private void setDialpadVisible(boolean visible)
	{
		if(visible)
		{
			showDialpadWithHidingKeyboard();
		} else
		{
			hideDialpad();
		}
	}
	
	public void showDialpadWithHidingKeyboard() {
		hideKeyboard();
		
		// The 200 ms delay lets the keyboard go away before the dialpad becomes visible.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showDialpad();
			}
		}, 200);
	}

	public void showDialpad() {
		mDialpad.setVisibility(View.VISIBLE);
		Settings settings = VippieApplication.getSettings();
		// The vibration and tone settings are read again each time the dialpad is shown, and
		// hideDialpad switches both off.
		mDialpad.setVibration(settings.isButtonsVibrationEnabled());
		mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
	}
	
	public void hideDialpad() {
		mDialpad.setVibration(false);
		mDialpad.setSounds(false);
		mDialpad.setVisibility(View.GONE);
	}
	
	@Override
	protected int getContentViewResId() {
		return R.layout.contacts_popup;
	}
	
	@Override
	protected void contactDetails(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivityPopup.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		mActivityMode.setupStartIntent(intent);
		setupVisiblePanelsForCurrentActivityMode(intent);
		startActivityForResult(intent, 0);
		finish();
	}
	
	@Override
	protected void contactDetailsForTransfer(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivityPopup.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		mActivityMode.setupStartIntent(intent);
		setupVisiblePanelsForCurrentActivityMode(intent);
		
		// Integer.MIN_VALUE marks "no request code". Any other value, including a negative one,
		// counts as a caller that expects a result.
		final int requestCode = getIntent().getIntExtra("request_code", Integer.MIN_VALUE);
		final boolean expectsResult = requestCode > Integer.MIN_VALUE;
		if(expectsResult) {
			// With this flag, ContactInfoActivityPopup's result goes to this popup's caller,
			// because the popup finishes straight away.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		}
		startActivity(intent);
		finish();
	}

	private void setupVisiblePanelsForCurrentActivityMode(Intent intent) {
		// Transfer mode passes one panel mask and every other mode passes another.
		switch(mActivityMode) {
			case PICK_PHONE_NUMBER_FOR_TRANSFER:
				ContactInfoActivity.setVisiblePanelsInStartIntent(intent, 16);
				break;
			default:
				ContactInfoActivity.setVisiblePanelsInStartIntent(intent, 48);
				break;
		}
	}
	
	private void callFromDialpad()
	{
		if(mDialpad != null) {
			String number = mDialpad.getNumber();
			// An empty dialpad places no call.
			if(!StringUtils.isNullOrEmpty(number)) {
				makeDialpadCall(number);
			}
		}
	}
	protected final void makeDialpadCall(String number){
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
		// The user part is the GSM prefix plus the prepared number, and the raw typed number goes
		// into the third argument.
		SipUri sipuri = SipUri.create(SipServersManager.GSM_CALL_PREFIX + preparedNumber, "", number , "");
		VippieApplication.makeGsmCall(this, sipuri);
	}
	
	private void returnForTransfer(String number) {
		number = SipContactsSynchronizationManager.prepareNumber(number);
		SipUri sipuri = SipUri.create(SipServersManager.GSM_CALL_PREFIX + number, "", number , "");
		
		// The host part is chosen by the application before the uri is returned.
		sipuri = VippieApplication.getProperDestinationHost(sipuri);
		
		Log.v(String.format("Returning uri: %s", sipuri));
		
		Intent returnIntent = new Intent();
		// Stored under "uri", the key that ContactInputPanel.handleContactPicked reads.
		returnIntent.putExtra("uri", sipuri);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	/**
	 * Its public void (View) signature matches what a layout's android:onClick attribute needs.
	 */
	public final void nop(View v) {
		// nothing to do
	}
}
