/*
 * A list adapter over ContactEntry objects, with a text filter that narrows step by step. When
 * mFilteredSize is -1, the list shows mContacts as is. Otherwise it shows the first mFilteredSize
 * slots of mFiltered. View type ids are the positions of the registered entry classes. Each entry
 * builds its own row view, using the number type filter and the pick flag.
 */
package com.dalromex.fonup.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter {
	/**
	 * Registration order sets the view type ids, and a class registered twice keeps its first
	 * index.
	 */
	private final List<Class<? extends ContactEntry>> mViewTypes = new ArrayList<Class<? extends ContactEntry>>(10);
	private ContactEntry[] mContacts;
	private ContactEntry[] mFiltered;
	private int mFilteredSize;
	private String mFilter;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private int mNumberTypesFilter = ContactNumbers.ALL;
	private boolean mVippieFilter = false;
	protected boolean mHideViewsForPick = false;
	
	public ContactsListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void registerContactEntryClass(Class<? extends ContactEntry> cls) {
		if(!mViewTypes.contains(cls)) {
			mViewTypes.add(cls);
		}
	}

	@Override
	public int getCount() {
		// With 10 contacts and a filter matching 3 of them, this returns 3. With no filter it
		// returns 10. With no contacts set it returns 0.
		return mFilteredSize >= 0 ? mFilteredSize : (mContacts != null ? mContacts.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}
	
	private ContactEntry getEntry(int position) {
		return mFilteredSize >= 0 ? mFiltered[position] : (mContacts != null ? mContacts[position] : null);
	}

	@Override
	public int getViewTypeCount() {
		return mViewTypes.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		ContactEntry entry = getEntry(position);
		// Matches the exact class, so a subclass of a registered class is not found and throws.
		int typeIndex = mViewTypes.indexOf(entry.getClass());
		if(typeIndex < 0) {
			throw new IllegalStateException(String.format("Type not registered! %s", entry.getClass()));
		}
		
		return typeIndex;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactEntry contactEntry = (ContactEntry) getItem(position);
		// Once setContactsViewForPick has run, the flag stays true, and every row is switched to
		// pick view before it is built.
		if(mHideViewsForPick) {
			contactEntry.setViewForPick();
		}
		return contactEntry.getView(mContext, mLayoutInflater, convertView, mNumberTypesFilter);
	}

	public void setNumberTypesFilter(int numberTypesFilter) {
		mNumberTypesFilter = numberTypesFilter;
	}

	public void setContacts(ContactEntry[] contacts) {
		// mFiltered has the full list's length, so filtering can never write past its end. New
		// contacts show unfiltered until the next setFilter call.
		mFiltered = new ContactEntry[contacts != null ? contacts.length : 0];
		mFilteredSize = -1;
		mContacts = contacts;
		
		notifyDataSetChanged();
	}

	public void setFilter(String filter) {
		long startTime = System.currentTimeMillis();
		// An empty filter without the vippie filter shows the full list again, and clears filter
		// state on the entries held in mFiltered.
		if(isEmptyOrNull(filter) && mFiltered != null && mVippieFilter == false){
			mFilteredSize = -1;
			mFilter = null;
			for(ContactEntry contact : mFiltered) {
				if(contact != null){
					contact.setFilter(filter,mVippieFilter);
				}
			}
		}else if(isEmptyOrNull(filter) && mFiltered != null && mVippieFilter == true){
			if(mContacts == null) {
				return;
			}
			ContactEntry[] tmp = mContacts;
			int tmpSize = mContacts.length;
			mFilter = filter;
			mFilteredSize = 0;
			for(int i = 0; i < tmpSize; ++i) {
				if(tmp[i].setFilter(filter,mVippieFilter)) {
					mFiltered[mFilteredSize++] = tmp[i];
				}
			}
		} else {
			ContactEntry[] tmp = null;
			int tmpSize = 0;
			
			// a longer filter extending the previous one only narrows the previous result
			if(mFilter != null && mFilter.length() < filter.length() && filter.startsWith(mFilter)) {
				tmp = mFiltered;
				tmpSize = mFilteredSize;	
			} else {
				if(mContacts == null) {
					return;
				}
				tmp = mContacts;
				tmpSize = mContacts.length;
			}
			mFilter = filter;
			mFilteredSize = 0;
			for(int i = 0; i < tmpSize; ++i) {
				if(tmp[i].setFilter(filter,mVippieFilter)) {
					mFiltered[mFilteredSize++] = tmp[i];
				}
			}
		}
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		// Integer division logs whole seconds, so a run shorter than one second logs 0.
		Log.d("Set filter time: " + duration/1000);
		notifyDataSetChanged();
	}
	
	public String getFilter() {
		return mFilter; 
	}

	public void setVippieFilter(boolean vippieFilter) {
		// Does not filter again; the new value takes effect on the next setFilter call.
		mVippieFilter  = vippieFilter;
	}
	
	public boolean isVippieFiltered(){
		return mVippieFilter;
	}

	private static boolean isEmptyOrNull(String str){
		return str == null || str.length() == 0;
	}
	
	public void sendVisitor(ContactsList.IContactEntryVisitor visitor) {
		// Walks the full contact list, ignoring the filter, and stops at the first visitor call
		// that returns true.
		ContactEntry[] contacts = mContacts;
		if(contacts != null) {
			for(ContactEntry c : contacts) {
				if(visitor.onEntryVisited(c)) {
					return;
				}
			}
		}
	}

	public void destroy() {
		// Called when ContactsList is detached.
		mContext = null;
		mLayoutInflater = null;
	}

	public void setContactsViewForPick() {
		mHideViewsForPick = true;
	}	
}
