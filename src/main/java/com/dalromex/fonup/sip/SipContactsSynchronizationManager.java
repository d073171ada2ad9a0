package com.dalromex.fonup.sip;

import android.content.Context;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows which phone numbers belong to app users (number -> login), learnt from the server after
 * registration. Numbers are keyed in the form prepareNumber gives.
 */
public class SipContactsSynchronizationManager implements ISipManager.SipManagerListener {

	private final Context mContext;
	private final ConcurrentHashMap<String, String> mLogins = new ConcurrentHashMap<String, String>();

	public SipContactsSynchronizationManager(Context context) {
		mContext = context;
	}

	public void open() {
	}

	public static String prepareNumber(String number) {
		return PhoneNumber.normalize(number);
	}

	/**
	 * The login of the first phone that belongs to an app user, else null.
	 */
	public String containsVippieNumber(List<Contact.Phone> phones) {
		for (Contact.Phone phone : phones) {
			String login = getVippieLoginForNumber(prepareNumber(phone.getUri().getUriString()));
			if (login != null) {
				return login;
			}
		}
		return null;
	}

	public String containsVippieNumber(List<Contact.Phone> phones, boolean vippieOnly) {
		return containsVippieNumber(phones);
	}

	/**
	 * The number of the first phone that belongs to an app user, else null.
	 */
	public String phoneForVippieNumber(List<Contact.Phone> phones) {
		for (Contact.Phone phone : phones) {
			String number = phone.getUri().getUriString();
			if (getVippieLoginForNumber(prepareNumber(number)) != null) {
				return number;
			}
		}
		return null;
	}

	public String getVippieLoginForNumber(String preparedNumber) {
		return preparedNumber == null ? null : mLogins.get(preparedNumber);
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
		if (status == 200 && lastStatus != 200) {
			// TODO(fill): off the UI thread, POST the phone book's prepared numbers (FastPostHttp, VersionManager server) and fill mLogins from the {"phones":[{"id","n","l","os"}]} answer
		}
	}

	@Override
	public void onReady(ISipManager sipManager) {
	}

	@Override
	public void onOpen(ISipManager sipManager) {
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}
}
