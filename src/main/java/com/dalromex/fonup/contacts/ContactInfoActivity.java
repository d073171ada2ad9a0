/*
 * Reads the contact from the intent by id or by number and, when the repository has no match,
 * works on a placeholder instead. The list of numbers is built from ContactNumbers, and a tapped
 * position is turned into a uri for onNumberClick. The calls panel is filled by loadCallsLog on
 * start and again after each removal. Adding to the phone book goes through a PhoneBookAdd
 * handler, which is kept in mPhoneBookAdd until onActivityResult hands it the picked contact.
 */
package com.dalromex.fonup.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.callslog.CallsLogAlternativeListAdapter;
import com.dalromex.fonup.contacts.add.PhoneBookAdd;
import com.dalromex.fonup.contacts.add.PhoneBookAddHandlerFactory;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipServersManager;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A contact's numbers (panel 16) and its calls (panel 32). Tapping a number calls it; in the
 * transfer pick mode it is returned as the "uri" extra instead. ACTION_EDIT opens the system
 * editor of the contact. Without a contact id, "EXTRA_NUMBER" names the number shown and
 * "EXTRA_LOGIN" the app user it belongs to, if any; a number of no contact can be added to the
 * phone book (with the login as its handle), a contact deleted from it.
 */
public class ContactInfoActivity extends VippieActivity {
	private static final String EXTRA_PANELS = "contact_info_panels";
	private static final int PANEL_NUMBERS = 16;
	private static final int PANEL_CALLS_LOG = 32;
	private static final int REQUEST_PICK_CONTACT = 10002;

	private Contact mContact;
	private ContactNumbers mNumbers = new ContactNumbers();
	private CallsLogAlternativeListAdapter mCallsLogAdapter;
	/**
	 * Set on each tap of add and kept until the pick result arrives; it is null before any tap,
	 * which onActivityResult checks.
	 */
	private PhoneBookAdd mPhoneBookAdd;

	/**
	 * The mask is a bitwise OR of PANEL_NUMBERS and PANEL_CALLS_LOG.
	 */
	public static void setVisiblePanelsInStartIntent(Intent intent, int panelMask) {
		intent.putExtra(EXTRA_PANELS, panelMask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 stands for no id; a contact whose getId is -1 is treated below as one outside the
		// phone book.
		long id = getIntent().getLongExtra("EXTRA_CONTACT_ID", -1);
		// Edit mode only forwards the id to the system contact editor and closes, before any
		// layout is set or any contact is fetched.
		if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
			startActivity(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
			finish();
			return;
		}
		setContentView(R.layout.contact_info);
		String number = getIntent().getStringExtra("EXTRA_NUMBER");
		// The number is used only when no id was given; if both extras are present, the id wins.
		mContact = id == -1 && number != null ? VippieApplication.getContactsRepository().fetch(number, false)
				: VippieApplication.getContactsRepository().fetch(id, false);
		String login = getIntent().getStringExtra("EXTRA_LOGIN");
		// Only a contact outside the phone book gets the login as its SIP URI, built from the
		// login, its server and the number; a phone-book contact keeps its own.
		if (mContact.getId() == -1 && login != null) {
			mContact.setSipUri(SipUri.create(login, SipServersManager.getServerForLogin(login), number, ""));
		}
		boolean browse = ContactsActivity.getMode(getIntent()) == ContactsActivity.Mode.BROWSE;
		View add = findViewById(R.id.contact_info_add);
		// Add and delete appear only when browsing, and never both: add for a contact outside the
		// phone book, delete for one in it.
		add.setVisibility(browse && mContact.getId() == -1 ? View.VISIBLE : View.GONE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler is created on each tap from the current contact; the cast requires
				// mContact to be an AndroidContact, which the repository's placeholders are.
				mPhoneBookAdd = PhoneBookAddHandlerFactory.getPhoneBookAddHandler((AndroidContact) mContact);
				mPhoneBookAdd.performAdd(ContactInfoActivity.this, REQUEST_PICK_CONTACT);
			}
		});
		View delete = findViewById(R.id.contact_info_delete);
		delete.setVisibility(browse && mContact.getId() != -1 ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		// A missing extra gives 16 | 32 = 48, so both panels show; a mask of 16 hides the calls
		// list and its edit button.
		int panels = getIntent().getIntExtra(EXTRA_PANELS, PANEL_NUMBERS | PANEL_CALLS_LOG);

		((TextView) findViewById(R.id.contact_info_name)).setText(VippieApplication.getDisplayName(mContact, getString(R.string.contact_name_default)));

		// ALL takes every number type, whatever type filter the contacts screen was using.
		mNumbers.init(this, mContact, ContactNumbers.ALL);
		ListView numbers = (ListView) findViewById(R.id.contact_info_numbers);
		numbers.setVisibility((panels & PANEL_NUMBERS) != 0 ? View.VISIBLE : View.GONE);
		numbers.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNumbers.getLabels()));
		numbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Relies on getUri listing the numbers in the same order as getLabels, so a
				// position in the list is also an index into the uri array.
				onNumberClick(mNumbers.getUri()[position]);
			}
		});

		final ListView calls = (ListView) findViewById(R.id.contact_info_calls_log);
		final View edit = findViewById(R.id.contact_info_calls_log_edit);
		calls.setVisibility((panels & PANEL_CALLS_LOG) != 0 ? View.VISIBLE : View.GONE);
		// The edit button follows the calls list, so it is hidden together with the calls panel.
		edit.setVisibility(calls.getVisibility());
		mCallsLogAdapter = new CallsLogAlternativeListAdapter(this) {
			@Override
			public View.OnClickListener onRemoveButtonClicked(final CallsLogEntry entry) {
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the entry from the shared call log, then reloads the whole list
						// rather than dropping one row from the adapter.
						VippieApplication.getCallLog().remove(entry);
						loadCallsLog();
					}
				};
			}
		};
		calls.setAdapter(mCallsLogAdapter);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the remove buttons on every row; notifyDataSetChanged makes the rows
				// redraw in the new state.
				mCallsLogAdapter.changeRemoveBtnVisibility();
				mCallsLogAdapter.notifyDataSetChanged();
			}
		});
		loadCallsLog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A pick result that arrives while no handler is set goes to the base class.
		if (requestCode == REQUEST_PICK_CONTACT && mPhoneBookAdd != null) {
			mPhoneBookAdd.handleContactPicked(this, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void confirmDelete() {
		new AlertDialog.Builder(this).setMessage(getString(R.string.contact_delete_question, VippieApplication.getDisplayName(mContact, getString(R.string.contact_name_default))))
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ContactsRepositoryImpl) VippieApplication.getContactsRepository()).delete(mContact);
						finish();
					}
				}).setNegativeButton(R.string.button_no, null).show();
	}

	/**
	 * Calls whose number ends with one of the contact's numbers, in the form prepareNumber gives,
	 * and the free calls logged under its handle (an app user's login).
	 */
	private void loadCallsLog() {
		ArrayList<CallsLogEntry> entries = new ArrayList<CallsLogEntry>();
		for (Contact.Phone phone : mContact.getPhones()) {
			String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
			// A type-6 phone is matched by its exact handle, every other number by "%" plus its
			// prepared form P, that is "%P". Results are appended phone by phone with no removal
			// of repeats, so a call that matches two phones is listed twice.
			entries.addAll(Arrays.asList(VippieApplication.getCallLog().fetch(phone.getType() == 6 ? phone.getUri().getUriString() : "%" + number)));
		}
		mCallsLogAdapter.setEntries(entries.toArray(new CallsLogEntry[entries.size()]));
	}

	/**
	 * SIP URIs and Vippie handles are free calls to that user (in every mode); phone numbers go
	 * through the GSM gateway as "fonup" plus the prepared number.
	 */
	private void onNumberClick(Uri uri) {
		String number = uri.getUriString();
		// Both non-free branches use the prepared form: the transfer target and the gateway call
		// build their user part from it.
		String prepared = SipContactsSynchronizationManager.prepareNumber(number);
		switch (ContactsActivity.getMode(getIntent())) {
		// A transfer target is returned to the caller, not dialled; a free number carries the
		// contact's name, a gateway number the prepared number.
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			SipUri sipuri = VippieApplication.getProperDestinationHost(isFreeNumber(number) ? SipUri.create(number, "", mContact.getDisplayName(), "")
					: SipUri.create(SipServersManager.GSM_CALL_PREFIX + prepared, "", prepared, ""));
			Intent result = new Intent();
			result.putExtra("uri", sipuri);
			setResult(RESULT_OK, result);
			break;
		// Picking a number to add to the call dials it the same way as browsing does.
		case PICK_PHONE_NUMBER_FOR_ADD:
		default:
			if (isFreeNumber(number)) {
				VippieApplication.makeCall(this, SipUri.create(number, "", mContact.getDisplayName(), ""), 1);
			} else {
				// Here the raw number is passed where the transfer branch passes the prepared one.
				VippieApplication.makeGsmCall(this, SipUri.create(SipServersManager.GSM_CALL_PREFIX + prepared, "", number, ""));
			}
			break;
		}
		// Every mode closes the screen after a tap, so a transfer result is delivered at once.
		finish();
	}

	private boolean isFreeNumber(String number) {
		for (Contact.Phone phone : mContact.getPhones()) {
			// The first phone whose uri text equals the number decides, and only type 1 or 6
			// counts as free; a number not among the contact's phones goes through the gateway.
			if (phone.getUri().getUriString().equals(number)) {
				return phone.getType() == 1 || phone.getType() == 6;
			}
		}
		return false;
	}
}
