/*
 * The mode and the number-type filter come from the start intent, set with setMode,
 * Mode.setupStartIntent and setTypeFilter. onResume rebuilds the rows from the repository each
 * time, while the search text and the app-users box only filter rows already loaded. EntryHandler
 * receives row clicks, serves avatars and listens for presence; it is registered with the presence
 * manager in onCreate and removed in onDestroy. Every change it hears redraws the list on the UI
 * thread. Subclasses can swap the layout and the details screens through the protected hooks.
 */
package com.dalromex.fonup.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;

/**
 * Contacts screen: the device contacts with numbers, filtered by the search field and, when
 * checked, to app users. In PICK_PHONE_NUMBER mode a tap returns the contact's current phone as
 * the "uri" extra; in the other modes a tap opens the contact's details.
 */
public class ContactsActivity extends VippieActivity {
	/**
	 * The mode is stored as a Serializable extra, and getMode reads it back the same way.
	 */
	private static final String EXTRA_MODE = "contacts_activity_mode";
	private static final String EXTRA_TYPES_FILTER = "contact_number_types_filter";

	public enum Mode {
		BROWSE, PICK_PHONE_NUMBER, PICK_PHONE_NUMBER_FOR_TRANSFER, PICK_PHONE_NUMBER_FOR_ADD;

		/**
		 * Instance form of setMode, for callers that already hold a Mode.
		 */
		public void setupStartIntent(Intent intent) {
			setMode(this, intent);
		}
	}

	protected Mode mActivityMode;
	private ContactsList mContactsList;
	private EditText mSearch;
	private int mTypesFilter;
	private final EntryHandler mEntryHandler = new EntryHandler();

	public static void setMode(Mode mode, Intent intent) {
		intent.putExtra(EXTRA_MODE, mode);
	}

	/**
	 * A filter of 0 leaves the extra out, so the screen shows every number type.
	 */
	public static void setTypeFilter(Intent intent, int filter) {
		if (filter != 0) {
			intent.putExtra(EXTRA_TYPES_FILTER, filter);
		}
	}

	static Mode getMode(Intent intent) {
		Mode mode = (Mode) intent.getSerializableExtra(EXTRA_MODE);
		// A missing extra means browse mode, so a plain start intent shows the contacts for
		// browsing.
		return mode != null ? mode : Mode.BROWSE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		mActivityMode = getMode(getIntent());
		// Without the extra every number type counts; the filter decides both which contacts get a
		// row and what each row draws.
		mTypesFilter = getIntent().getIntExtra(EXTRA_TYPES_FILTER, ContactNumbers.ALL);

		mContactsList = (ContactsList) findViewById(R.id.contacts_activity_list);
		mContactsList.setNumberTypesFilter(mTypesFilter);
		mSearch = (EditText) findViewById(R.id.contacts_activity_search);
		mSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on every keystroke against the rows already loaded; the
				// repository is not read again.
				mContactsList.setFilter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		CheckBox vippieOnly = (CheckBox) findViewById(R.id.contacts_activity_vippie_only);
		vippieOnly.setText(getString(R.string.contacts_vippie_only, getString(R.string.app_name)));
		vippieOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mContactsList.setVippieFilter(isChecked);
				// The current search text is applied again so the rows are filtered with the new
				// flag.
				mContactsList.setFilter(mSearch.getText().toString());
			}
		});
		// Paired with the removal in onDestroy, so the presence manager stops calling into this
		// screen once it is gone.
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mEntryHandler);
	}

	/**
	 * The phone book is read again each time the screen shows, so changes made meanwhile appear.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
		for (Contact contact : VippieApplication.getContactsRepository().fetch()) {
			// A contact with no number of the filtered types gets no row, so search cannot find it
			// either.
			if (ContactNumbers.getNumbersCount(contact, mTypesFilter) > 0) {
				entries.add(RegularContactEntry.create(contact, mEntryHandler));
			}
		}
		mContactsList.setContacts(entries.toArray(new ContactEntry[entries.size()]));
		// 0 is passed in place of a message resource when there are rows; the no-contacts text
		// appears only when no contact has a matching number.
		mContactsList.setMessage(entries.isEmpty() ? R.string.contacts_none : 0);
		// Applies the search text, which is kept across pause and resume, to the rows just
		// rebuilt.
		mContactsList.setFilter(mSearch.getText().toString());
	}

	@Override
	protected void onDestroy() {
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mEntryHandler);
		super.onDestroy();
	}

	protected int getContentViewResId() {
		return R.layout.contacts_activity;
	}

	protected void setContactsViewForPick() {
		mContactsList.setContactsViewForPick();
	}

	/**
	 * The details screen opens in browse mode because no mode extra is set, so its add and delete
	 * buttons can show.
	 */
	protected void contactDetails(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}

	/**
	 * Overridable, so a subclass can open a different details screen for transfers.
	 */
	protected void contactDetailsForTransfer(Contact contact) {
		contactDetails(contact);
	}

	private void onContactPicked(Contact contact) {
		switch (mActivityMode) {
		// Returns the contact's current phone without showing its other numbers, then closes this
		// screen.
		case PICK_PHONE_NUMBER:
			Intent result = new Intent();
			result.putExtra("uri", contact.getCurrentPhone().getUri());
			setResult(RESULT_OK, result);
			finish();
			break;
		case PICK_PHONE_NUMBER_FOR_TRANSFER:
			contactDetailsForTransfer(contact);
			break;
		// BROWSE and PICK_PHONE_NUMBER_FOR_ADD both open the details screen, where the number is
		// chosen.
		default:
			contactDetails(contact);
			break;
		}
	}

	/**
	 * The rows' handler; it also redraws the rows when a contact's presence changes.
	 */
	private class EntryHandler implements IRegularContactEntryHandler, ISipPresenceManager.ISipPresenceListener {
		/**
		 * Photos that finish loading later arrive here; a null bitmap changes nothing, so it
		 * triggers no redraw, and runOnUiThread lets the callback come from any thread.
		 */
		private final IImageRepository.IImageRepositoryCallback<Contact> mImageCallback = new IImageRepository.IImageRepositoryCallback<Contact>() {
			@Override
			public void onImageReady(Contact contact, Bitmap bitmap) {
				if (bitmap != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mContactsList.notifyDataSetChanged();
						}
					});
				}
			}
		};

		@Override
		public void onContactEntryClick(ContactEntry contactEntry) {
			// The cast holds because onResume builds every row as a RegularContactEntry with this
			// handler.
			onContactPicked(((RegularContactEntry) contactEntry).getContact());
		}

		@Override
		public void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}

		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry, int panelId, MenuItem item) {
			return false;
		}

		@Override
		public void onContactButtonClick(Contact contact) {
			onContactPicked(contact);
		}

		@Override
		public Bitmap getAvatarBitmap(Contact contact) {
			// Returns whatever the repository has now; a photo that loads later arrives through
			// mImageCallback, which redraws the list.
			return VippieApplication.getContactsRepository().getContactPhoto(contact, mImageCallback);
		}

		@Override
		public int getIconForContact(Contact contact) {
			return getDefaultIconForContact();
		}

		@Override
		public boolean isAvatarSupported(Contact contact) {
			return true;
		}

		@Override
		public boolean isPresenceSupported(Contact contact) {
			return true;
		}

		@Override
		public int getDefaultIconForContact() {
			return R.drawable.ic_list_contact;
		}

		@Override
		public int getIconButtonIconForContact(Contact contact) {
			return R.drawable.ic_list_details;
		}

		@Override
		public void onPresenceChanged(SipUri uri, int status, String pidf) {
			onAllPresencesChanged();
		}

		@Override
		public void onAllPresencesChanged() {
			// Presence events may come from other threads, so the list is only touched on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mContactsList.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int pending) {
		}

		@Override
		public void onPresenceHasAlc(SipUri uri, String alias) {
		}
	}
}
