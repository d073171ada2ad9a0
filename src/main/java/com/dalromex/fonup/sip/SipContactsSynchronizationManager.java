/*
 * Keeps a map from prepared phone numbers to app logins and answers lookups against it. When a SIP
 * registration first succeeds, a background thread runs synchronize, which posts the phone book's
 * numbers to SYNC_URL and fills the map from the reply. Lookups may come from any thread, so the
 * map is concurrent. Until a synchronization has finished, every lookup answers null.
 */
package com.dalromex.fonup.sip;

import android.content.Context;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.VippieContactsRepository;
import com.dalromex.fonup.http.FastPostHttpUserAuth;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows which phone numbers belong to app users (number -> login), learnt from the server after
 * registration. Numbers are keyed in the form prepareNumber gives.
 */
public class SipContactsSynchronizationManager implements ISipManager.SipManagerListener {

	private static final String SYNC_URL = VersionManager.VIPPIE_WEB_SERVER + "/contacts.ashx";

	/**
	 * Entries are only added or overwritten, never removed, so logins learnt in earlier
	 * synchronizations stay known.
	 */
	private final ConcurrentHashMap<String, String> mLogins = new ConcurrentHashMap<String, String>();

	public SipContactsSynchronizationManager(Context context) {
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
			// The phone's number is put into the same prepared form that synchronize sends, since
			// the map is keyed by the numbers the server answers.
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
				// Returns the number as written in the phone, not its prepared form.
				return number;
			}
		}
		return null;
	}

	public String getVippieLoginForNumber(String preparedNumber) {
		// A null number gives null instead of an exception, since ConcurrentHashMap rejects null
		// keys.
		return preparedNumber == null ? null : mLogins.get(preparedNumber);
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
		// Only the change into status 200 triggers a run, so repeated successful re-registrations
		// do not resend the phone book.
		if (status == 200 && lastStatus != 200) {
			new Thread() {
				@Override
				public void run() {
					synchronize();
				}
			}.start();
		}
	}

	/**
	 * Sends the phone book's numbers with their contact ids; the server answers those of app users
	 * with their logins, in the form {"phones":[{"id","n","l","os"}]}. Those contacts keep the login
	 * as their app handle, and the users' avatars are fetched.
	 */
	void synchronize() {
		try {
			JSONArray phones = new JSONArray();
			for (Contact contact : VippieApplication.getContactsRepository().fetch()) {
				for (Contact.Phone phone : contact.getPhones()) {
					if (phone.getType() != 1 && phone.getType() != 5 && phone.getType() != 6) {
						phones.put(new JSONObject().put("id", contact.getId()).put("n", prepareNumber(phone.getUri().getUriString())));
					}
				}
			}
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("pb", new JSONObject().put("phones", phones).toString()));
			// Blocks on the HTTP request, which is why synchronize runs on its own thread.
			String answer = new FastPostHttpUserAuth().request(form, SYNC_URL);
			JSONArray users = new JSONObject(answer).getJSONArray("phones");
			for (int i = 0; i < users.length(); i++) {
				// A reply entry for an already known number replaces its login.
				mLogins.put(users.getJSONObject(i).getString("n"), users.getJSONObject(i).getString("l"));
			}
			new VippieContactsRepository().onNewToAdd(answer);
			VippieApplication.getSipManager().getAvatarsManager().loadAvatars(new HashSet<String>(mLogins.values()));
		} catch (Exception e) {
			// Any failure, from building the JSON to the request or parsing, ends the run with a
			// log line; entries put before the failure stay in the map.
			Log.w("SipContactsSynchronizationManager: synchronization failed: " + e);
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
