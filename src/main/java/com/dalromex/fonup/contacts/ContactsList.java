/*
 * A compound view that inflates a contact list, an add/invite button and a message line. It owns a
 * ContactsListAdapter with RegularContactEntry and XmppContactEntry registered, and most public
 * methods just pass calls on to it. A click on a list item goes to that entry's own click handler.
 * After each setFilter, the button is shown only when nothing matched, and its text depends on the
 * vippie filter. When the view is detached, it drops its listeners and the adapter, which is why
 * the pass-through methods check for null.
 */
package com.dalromex.fonup.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.tellfriend.TellFriendActivity;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

public class ContactsList extends LinearLayout {
	private ListView mList;
	private TextView mInvite;
	private TextView mMessage;
	private ContactsListAdapter mListAdapter;
	private Context mContext;
	
	public ContactsList(Context context) {
		super(context);
		
		init(context);
	}
	
	public ContactsList(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	private void init(Context context) {
		Log.v("ContactsView.init()");
		
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.contacts_list, this);

		mMessage = (TextView) findViewById(R.id.contacts_message);
		mInvite = (TextView) findViewById(R.id.contacts_invite);
		mList = (ListView) findViewById(R.id.contacts_list_contacts);

		mInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current filter text is passed as the number to add, or an empty number
				// when no filter text is set.
				addContact(mListAdapter.getFilter() != null ? mListAdapter.getFilter() : "");
			}
		});
		
		// The adapter is built on the application context, not on this view's context.
		mListAdapter = new ContactsListAdapter(VippieApplication.getContext());
		// Both entry classes are registered before setAdapter, so the list sees every view type.
		// An entry of any other class makes getItemViewType throw.
		mListAdapter.registerContactEntryClass(RegularContactEntry.class);
		mListAdapter.registerContactEntryClass(XmppContactEntry.class);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the filtered result whenever a filter is active.
				ContactEntry entry = (ContactEntry) mListAdapter.getItem(position);
				entry.getClickHandler().onContactEntryClick(entry);
			}
		});

		mList.setAdapter(mListAdapter);
	}
	
	public void addContactToPhoneBook(String preffixNumber){
		// An empty number gives the uri "tel:". EXTRA_FORCE_CREATE makes the system create a new
		// contact when none matches, without asking the user first.
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + preffixNumber));
		intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
		getContext().startActivity(intent);
	}
	
	public void addContact(String number) {
		// The tell-a-friend screen opens only when the vippie filter is on and the list is empty;
		// in every other case the phone book screen opens.
		if(mListAdapter.isVippieFiltered() && mListAdapter.getCount() == 0){
			startTellAFriendActivity();
		}else{
			addContactToPhoneBook(number);
		}
	}

	private void startTellAFriendActivity() {
		final Intent intent = new Intent(mContext, TellFriendActivity.class);
		mContext.startActivity(intent);
	}
	
	public void setContacts(ContactEntry[] contacts) {
		if(mListAdapter != null) {
			mListAdapter.setContacts(contacts);
		}
	}

	public void sendVisitor(IContactEntryVisitor visitor) {
		if(mListAdapter != null) {
			mListAdapter.sendVisitor(visitor);
		}
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		if(mList != null) {
			mList.setOnScrollListener(onScrollListener);
		}
	}
	
	public void setFilter(String filter) {
		if(mListAdapter != null) {
			mListAdapter.setFilter(filter);
			// The count is read after filtering, so the button appears only when the new filter
			// matches nothing.
			if (mListAdapter.getCount() == 0) {
				mInvite.setVisibility(View.VISIBLE);
			} else {
				mInvite.setVisibility(View.GONE);
			}
			setAddContactBtnText(mListAdapter.isVippieFiltered());
		}
	}
	protected void setAddContactBtnText(boolean isVippieFilter){
		if(isVippieFilter) {
			// The app name is formatted into the invite string.
			mInvite.setText(String.format(mContext.getString(R.string.menu_invite_to_vippie), mContext.getString(R.string.app_name)));
		}else{
			mInvite.setText(R.string.menu_add_contact);
		}
	}
	public void setMessage(String message) {
		// A null message hides the line; setText then clears it as well.
		if(message == null) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}

		mMessage.setText(message);
	}

	public void setMessage(int messageId) {
		// A resource id of 0 means "no message" and is never passed to getString.
		if(messageId == 0) {
			mMessage.setVisibility(View.GONE);
		} else {
			mMessage.setVisibility(View.VISIBLE);
		}
		
		mMessage.setText(messageId == 0 ? null : mContext.getString(messageId));
	}
	
	public ListAdapter getListAdapter() {
		return mListAdapter;
	}

	public ListView getList() {
		return mList;
	}

	public void notifyDataSetChanged() {
		if(mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	public void setNumberTypesFilter(int numberTypesFilter) {
		if(mListAdapter != null) {
			mListAdapter.setNumberTypesFilter(numberTypesFilter);
		}
	}
	
	public interface OnContactClickListener {
		void onContactClick(Contact contact);
		void onButtonContactClick(Contact contact);
		int getIconForContact(Contact contact);
		int getIconButtonIconForContact(Contact contact);
	}
	
	public void setVippieFilter(boolean vippieFilter) {
		if (mListAdapter != null) {
			mListAdapter.setVippieFilter(vippieFilter);
		}
	}

	/**
	 * Releases listeners and the adapter. init runs only from the constructors, so a reattached
	 * view keeps a null list and adapter, and a later detach has nothing left to release.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mList == null) {
			return;
		}
		mInvite.setOnClickListener(null);
		mList.setOnItemClickListener(null);
		mList.setOnScrollListener(null);
		mList = null;
		// Destroying the adapter drops its context and inflater.
		mListAdapter.destroy();
		mListAdapter = null;
	}

	public void setContactsViewForPick() {
		if(mListAdapter != null) {
			mListAdapter.setContactsViewForPick();
		}
	}

	public interface IContactEntryVisitor {
		/**
		 * Returning true stops the walk over the remaining entries.
		 */
		boolean onEntryVisited(ContactEntry contact);
	}
}
