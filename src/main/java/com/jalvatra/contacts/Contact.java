/*
 * Holds a contact's display name and ordered phones, with an index choosing the phone in use.
 * getPhones exposes the live list, so changes to it affect the contact.
 */
package com.jalvatra.contacts;

import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact with its phones. Phone types: 1 SIP URI, 2 home, 3 mobile, 4 work, 5 XMPP, 6 Vippie
 * IM handle, -1 other. An id of -1 means the contact has no Android row.
 */
public class Contact {
	protected long mId = -1;
	protected String mDisplayName;
	protected final List<Phone> mPhones = new ArrayList<Phone>();
	/**
	 * Index into mPhones; it starts at the first phone.
	 */
	private int mCurrentPhone = 0;
	private SipUri mSipUri;
	/**
	 * Caller data that the contact itself never reads.
	 */
	private Object mTag;

	public long getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public List<Phone> getPhones() {
		return mPhones;
	}

	/**
	 * Returns null when the contact has no phones.
	 */
	public Phone getCurrentPhone() {
		// An index past the end, e.g. 2 with two phones, also gives null.
		return mCurrentPhone < mPhones.size() ? mPhones.get(mCurrentPhone) : null;
	}

	/**
	 * The current phone, or when that one is a SIP URI, the first phone that is not.
	 */
	public Phone getCurrentPhoneWithoutSip() {
		Phone current = getCurrentPhone();
		// Example: phones [SIP URI, mobile] with index 0 give the mobile; when every phone is a
		// SIP URI the result is null.
		if (current != null && current.getType() == 1) {
			current = null;
			for (Phone phone : mPhones) {
				if (phone.getType() != 1) {
					current = phone;
					break;
				}
			}
		}
		return current;
	}

	public void setCurrentPhone(int index) {
		mCurrentPhone = index;
	}

	public SipUri getSipUri() {
		return mSipUri;
	}

	public void setSipUri(SipUri sipUri) {
		mSipUri = sipUri;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public static class Phone {
		private final SipUri mUri;
		private final int mType;

		/**
		 * The number becomes the user part of a URI with no host, so getUriString gives it back
		 * bare.
		 */
		public Phone(String number, int type) {
			mUri = new SipUri(number, "", "", "");
			mType = type;
		}

		public int getType() {
			return mType;
		}

		public SipUri getUri() {
			return mUri;
		}
	}
}
