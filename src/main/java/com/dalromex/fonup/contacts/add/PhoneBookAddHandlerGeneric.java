/*
 * Adds a contact's phone number to the device phone book, either as a new contact or by editing a
 * contact the user picks. The constructor reads the number and display name once, so every later
 * call uses those values. performAdd with an activity offers both choices in a dialog. The pick
 * choice starts a picker for a result, and the caller must then pass that result to
 * handleContactPicked, which opens the chosen contact for editing with the number filled in.
 */
package com.dalromex.fonup.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.AndroidContact;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.List;

public class PhoneBookAddHandlerGeneric implements PhoneBookAdd {

	protected String mPhone;
	protected String mDisplayname;

	public PhoneBookAddHandlerGeneric(AndroidContact wrapper) {
		mPhone = getFirstPhone(wrapper);
		mDisplayname = wrapper.getDisplayName();
	}

	/**
	 * Returns the URI string of the first phone, in list order, whose type passes isNumber, or an
	 * empty string when none does; for example, types [1, 3] yield the second phone.
	 */
	private String getFirstPhone(AndroidContact wrapper) {

		List<Contact.Phone> phones = wrapper.getPhones();
		for (Contact.Phone phone : phones) {
			int type = phone.getType();

			if (isNumber(type)) {
				return phone.getUri().getUriString();
			}
		}

		return "";
	}

	// phone types that are taken over into the phone book
	private boolean isNumber(int type) {
		return type == 2 || type == 3 || type == -1;
	}

	@Override
	public void performAdd(final Activity activity, final int pickContactActivityRequest) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_add_to_phonebook);

		// The item order fixes the indexes the click handler switches on: 0 creates a contact, 1
		// picks one.
		String[] items = { activity.getResources().getString(R.string.menu_create_new_contact), activity.getResources().getString(R.string.menu_choose_existing_contact) };

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Failures are only logged, so the dialog closes with nothing happening.
					try {
						createNewContactInPhoneBook(activity);
					} catch (Exception e) {
						Log.w("PhoneBookAddHandler unable to create contact: " + e);
					}
					break;

				case 1:
					try {
						// The result arrives in the caller's onActivityResult under this request
						// code; its result code and data are passed on to handleContactPicked.
						chooseExistingContactFromPhoneBook(activity, pickContactActivityRequest);
					} catch (Exception e) {
						Log.w("PhoneBookAddHandler unable to update contact: " + e);
					}
					break;

				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void performAdd(Context context) {
		createNewContactInPhoneBook(context);
	}

	/**
	 * The number is passed as an insert extra even when it is empty; the extra's key comes from
	 * the repository.
	 */
	protected void createNewContactInPhoneBook(Context context) {
		Intent intentAdd = VippieApplication.getContactsRepository().requestAddNew();
		intentAdd.putExtra(VippieApplication.getContactsRepository().getIntentInsertIdentifier("intent_insert_phone"), mPhone);

		context.startActivity(intentAdd);
	}

	private void chooseExistingContactFromPhoneBook(Activity activity, int requestCode) {
		Intent intentPick = VippieApplication.getContactsRepository().requestPick();
		activity.startActivityForResult(intentPick, requestCode);
	}

	@Override
	public void handleContactPicked(Activity activity, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored; a null data intent throws inside the try and is
		// only logged.
		if (resultCode == Activity.RESULT_OK) {
			try {
				Uri contactUri = data.getData();
				Intent editIntent = new Intent(Intent.ACTION_EDIT, contactUri);

				editIntent.putExtra(VippieApplication.getContactsRepository().getIntentInsertIdentifier("intent_insert_phone"), mPhone);

				activity.startActivity(editIntent);
			} catch (Exception e) {
				Log.w("PhoneBookAddHandler handle picked contact error: " + e);
			}
		}
	}

}
