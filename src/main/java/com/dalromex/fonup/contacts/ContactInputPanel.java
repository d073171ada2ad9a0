/*
 * Wires a contact input panel into a hosting activity. The pick button starts ContactsActivity in
 * phone-number pick mode and waits for a result. The host must pass its onActivityResult calls
 * here, so the picked uri's text can be written into the edit text. Whatever number type filter
 * was set before the click goes out with the pick request. setVisible shows or hides the whole
 * panel view, not only the two widgets.
 */
package com.dalromex.fonup.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalromex.fonup.R;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

/**
 * Panel widget that manage input of contact comming from phonebook or manual typed by user
 */
public class ContactInputPanel implements View.OnClickListener{
	/**
	 * Identifies the pick result in onActivityResult; results with any other request code are left
	 * to the host.
	 */
	private final static int REQUEST_CODE_PICK_CONTACT = 10001;
	private Activity mActivity;
	private ImageButton mPickContactButton;
	private EditText mContactEditText;
	private View mPanelView;
	/**
	 * Starts as every type bit set; a value of 0 makes startPickContactActivity send no filter
	 * extra at all.
	 */
	private int mContactNumberTypesFilter = Integer.MAX_VALUE;

	public ContactInputPanel(Activity activity, int panelId){
		mActivity = activity;
		mPanelView = activity.findViewById(panelId);
		if(mPanelView == null){
			// Fails at construction, so a layout without the panel is caught at once rather than
			// on the first click.
			throw new IllegalArgumentException("Panel view with specified id not defined!");
		}
		// Both widgets are looked up in the whole activity rather than inside mPanelView, so the
		// ids must be unique in the activity's layout.
		mContactEditText = (EditText) activity.findViewById(R.id.edt_recipient_number);
		mPickContactButton = (ImageButton) activity.findViewById(R.id.btn_pick_contact);
		mPickContactButton.setOnClickListener(this);
	}
	
	public ContactInputPanel(Activity activity){
		this(activity, R.id.contact_input_panel);
	}
	
	public void setAddressInputHint(int hintRes)
	{
		mContactEditText.setHint(hintRes);
	}

	/**
	 * Tries to handle result
	 * @return true if handled successfully
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_PICK_CONTACT:
				// A cancelled or failed pick returns false, even with the matching request code.
				if(resultCode == Activity.RESULT_OK){
					handleContactPicked(data);
					return true;
				}
				break;
		}
		return false;
	}
	
	/**
	 * Return contact edit text widget.
	 */
	public EditText getContactEditText() {
		return mContactEditText;
	}

	public void setVisible(boolean visible){
		mPanelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void handleContactPicked(Intent data) {
		// Reads the same "uri" extra key that ContactsActivityPopup.returnForTransfer fills.
		Uri uri = (Uri) data.getParcelableExtra("uri");
		if(uri != null){
			mContactEditText.setText(uri.getUriString());
		}else{
			Log.w("No uri in activity result!");
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mPickContactButton){
			startPickContactActivity();
		}
	}
	
	private void startPickContactActivity() {
		Intent intent = new Intent(mActivity, ContactsActivity.class);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, intent);
		// Only a nonzero filter is put into the intent.
		if(mContactNumberTypesFilter != 0) {
			intent.putExtra("contact_number_types_filter", mContactNumberTypesFilter);
		}
		mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
	}

	public void setContactNumberTypesFilter(int filter) {
		mContactNumberTypesFilter = filter;
	}
}
