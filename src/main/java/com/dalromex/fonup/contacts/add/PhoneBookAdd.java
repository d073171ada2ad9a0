/*
 * Contract for adding a contact to the phone book: start the add, then take back the picker's
 * result.
 */
package com.dalromex.fonup.contacts.add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PhoneBookAdd {

	public void performAdd(Activity activity, int requestCode);

	public void performAdd(Context context);
	
	public void handleContactPicked(Activity activity, int resultCode, Intent data);

}
