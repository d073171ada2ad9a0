/*
 * Narrows a contact's phones with a bit mask (REGULAR, XMPP, ALL) and turns the phones that pass
 * into display labels and uris. Every public method uses the same test, isPhoneTypeValid. So init,
 * getNumbersCount and getCurrentUri agree on which phones count. init fills two arrays of the same
 * length and order, and the getters return those arrays; both are null until init has run.
 */
package com.dalromex.fonup.contacts;

import android.content.Context;

import com.dalromex.fonup.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.ArrayList;

public class ContactNumbers {
	public final static int REGULAR = 0x1;
	public final static int XMPP = 0x2;
	
	// phone types: sip uri, home, mobile, work, custom, other
	private final static int[] REGULAR_PHONE_TYPES = {
		1,
		2,
		3,
		4,
		-1,
		6,
	};
	
	// phone type: xmpp
	private final static int[] XMPP_PHONE_TYPES = {
		5,
	};
	
	public final static int ALL = Integer.MAX_VALUE;
	private String[] mLabelArray;
	private Uri[] mUriArray;
	
	public Uri[] getUri() { return mUriArray; }
	public String[] getLabels() { return mLabelArray; }

	/**
	 * A type passes only when the REGULAR bit is set and the type is in REGULAR_PHONE_TYPES. For
	 * example, filter ALL with type 3 gives true, while filter XMPP (0x2) gives false for every
	 * type.
	 */
	private static boolean isPhoneTypeValid(int contactTypes, int phoneType) {
		return (contactTypes & REGULAR) != 0 && contains(REGULAR_PHONE_TYPES, phoneType);
	}
	
	private static boolean contains(int[] intVals, int val) {
		for(int v : intVals) {
			if(v == val) {
				return true;
			}
		}
		
		return false;
	}

	public void init(Context context, Contact contact, int filter) {
		ArrayList<String> labels = new ArrayList<String>(10);
		ArrayList<Uri> uris = new ArrayList<Uri>(10);
		// Phones keep the contact's order, so labels[i] always describes uris[i].
		for(Contact.Phone phone : contact.getPhones()) {
			int type = phone.getType();
			if(isPhoneTypeValid(filter, type)) {
				String label = context.getResources().getString(getPhoneTypeResorce(phone.getType()));
				Uri number = phone.getUri();
				uris.add(number);
				// This compares the resolved resource text, not the phone type, so the special
				// label follows whatever the sip resource string says.
				if(label.equals("SIP:")){
					labels.add("Call for free");
				}else{
					labels.add(label + " " + number.getUriString());
				}
				Log.d("Dodany label: " + label);
			}
		}
		
		mUriArray = new Uri[uris.size()];
		uris.toArray(mUriArray);
		mLabelArray = new String[labels.size()];
		labels.toArray(mLabelArray);
	}

	public static int getPhoneTypeResorce(int phoneType) {
		switch(phoneType) {
			case 1:
				return R.string.phone_type_sip_uri;
			case 2:
				return R.string.phone_type_home;
			case 3:
				return R.string.phone_type_mobile;
			case 4:
				return R.string.phone_type_work;
			case 5:
				return R.string.phone_type_xmpp;
			case -1:
			case 6:
			// Any type not listed here, including -1 and 6, is shown with the "other" label.
			default:
				return R.string.phone_type_other;
		}
	}

	public static int getNumbersCount(Contact contact, int filter) {
		int numbersCount = 0;
		for(Contact.Phone phone : contact.getPhones()) {
			int type = phone.getType();
			if(isPhoneTypeValid(filter, type)){
				++numbersCount;
			}
		}
		return numbersCount;
	}
	
	public static Uri getCurrentUri(Contact contact, int filter){
		Uri currentUri = null;
		for(Contact.Phone phone : contact.getPhones()) {
			int type = phone.getType();
			// skip sip uri numbers
			if(isPhoneTypeValid(filter, type) && type != 1) {
				currentUri = phone.getUri();
				break;
			}
		}
		return currentUri;
	}

	public static int getCurrentNumberType(Contact contact, int filter) {
		if((filter & REGULAR) != 0) {
			Contact.Phone currentPhone = contact.getCurrentPhone();
			if(currentPhone != null) {
				return currentPhone.getType();
			}
		}
		// Returns -1 when the REGULAR bit is clear or the contact has no current phone.
		return -1;
	}
	
	public static int getCurrentNumberTypeWithoutSip(Contact contact, int filter) {
		if((filter & REGULAR) != 0) {
			Contact.Phone currentPhone = contact.getCurrentPhoneWithoutSip();
			if(currentPhone != null) {
				return currentPhone.getType();
			}
		}
		return -1;
	}
}
