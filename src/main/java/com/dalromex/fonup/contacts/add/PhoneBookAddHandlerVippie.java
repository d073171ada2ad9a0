/*
 * Writes a new contact straight into the contacts provider instead of showing the generic choice
 * dialog. addVippieIM inserts one raw contact with its name, an optional phone and a custom IM
 * entry holding the Vippie id, all in one batch. Creating a new contact then asks the repository
 * for its last id and opens that contact in the editor. The picked-contact path follows the
 * generic one but adds the phone only when it is not empty.
 */
package com.dalromex.fonup.contacts.add;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.AndroidContact;
import com.dalromex.fonup.contacts.ContactsRepositoryImpl;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class PhoneBookAddHandlerVippie extends PhoneBookAddHandlerGeneric {

	/**
	 * Vippie id read from the contact at construction; it is stored as the IM address.
	 */
	protected String mVippieId;

	public PhoneBookAddHandlerVippie(AndroidContact wrapper) {
		super(wrapper);

		mVippieId = wrapper.getVippieId();
	}

	/**
	 * The raw contact must be operation 0, because every later row takes its raw contact id by
	 * back reference to index 0. With no account, the raw contact gets a null account name and
	 * type. Errors from applyBatch are logged and swallowed, so callers cannot tell whether the
	 * contact was written.
	 */
	public void addVippieIM(Account account, Context context) {

		Log.i("Vippieid Adding contact: " + mDisplayname);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		if (account == null) {
			builder.withValue(RawContacts.ACCOUNT_NAME, null);
			builder.withValue(RawContacts.ACCOUNT_TYPE, null);
		} else {
			builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
			builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
		}

		operationList.add(builder.build());
		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

		// The name row is inserted even without a display name, so the raw contact always gets a
		// structured name entry.
		if (!StringUtils.isNullOrEmpty(mDisplayname))
			builder.withValue(StructuredName.DISPLAY_NAME, mDisplayname);

		operationList.add(builder.build());

		if (!StringUtils.isNullOrEmpty(mPhone)) {
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(Phone.NUMBER, mPhone);
			builder.withValue(Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
			operationList.add(builder.build());
		}

		// Protocol -1 is the provider's custom protocol value, which is why a custom protocol name
		// is supplied; the same label also serves as the entry label.
		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builder.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.DATA, mVippieId).withValue(Im.TYPE, Im.TYPE_WORK).withValue(Im.PROTOCOL, -1)
				.withValue(Im.CUSTOM_PROTOCOL, VersionManager.VIPPIE_IM_LABEL).withValue(Im.LABEL, VersionManager.VIPPIE_IM_LABEL);
		operationList.add(builder.build());

		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			Log.e("Vippieid Something went wrong during creation! " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Ignores the request code: no dialog and no picker, the contact is created directly.
	 */
	@Override
	public void performAdd(Activity activity, int pickContactActivityRequest) {
		createNewContactInPhoneBook(activity);
	}

	@Override
	public void performAdd(Context context) {
		addVippieIM(null, context);
	}

	/**
	 * Relies on the repository being a ContactsRepositoryImpl, or the cast throws. The id is read
	 * right after the batch, even when the batch failed.
	 */
	@Override
	protected void createNewContactInPhoneBook(Context context) {

		addVippieIM(null, context);

		long id = ((ContactsRepositoryImpl) VippieApplication.getContactsRepository()).getLastId();

		requestContactEdit(id, context);

	}

	/**
	 * An id of -1 means there is no contact to open, so nothing is started.
	 */
	private void requestContactEdit(long id, Context context) {

		if (id != -1) {
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
			Intent i = new Intent(Intent.ACTION_EDIT, uri);
			context.startActivity(i);
		}
	}

	@Override
	public void handleContactPicked(Activity activity, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				Uri contactUri = data.getData();
				Intent editIntent = new Intent(Intent.ACTION_EDIT, contactUri);

                com.jalvatra.contacts.ContactsRepository contactsRepository = VippieApplication.getContactsRepository();

				// Unlike in the generic handler, an empty number is not sent as an extra.
				if (!StringUtils.isNullOrEmpty(mPhone)) {
					editIntent.putExtra(contactsRepository.getIntentInsertIdentifier("intent_insert_phone"), mPhone);
				}
				
				activity.startActivity(editIntent);

			} catch (Exception e) {
				Log.w("PhoneBookAddHandler handle picked contact error: " + e);
			}
		}
		Toast tost = Toast.makeText(activity, "not implemented for vippieId", Toast.LENGTH_SHORT);
		tost.show();

	}

}
