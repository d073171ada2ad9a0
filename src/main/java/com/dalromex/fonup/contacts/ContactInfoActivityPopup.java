/*
 * Requests a window without a title before the base onCreate runs, because the base sets the
 * content view and Android refuses window features requested after that.
 */
package com.dalromex.fonup.contacts;

import android.os.Bundle;
import android.view.Window;

/**
 * Contact details as a pop-up over the calling screen, used while picking a number to transfer
 * to or to add to the call.
 */
public class ContactInfoActivityPopup extends ContactInfoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
