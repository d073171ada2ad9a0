/*
 * Once open() registers the receiver, three broadcasts feed two shared collections. A single
 * presence update stores status and note for its user and notifies each listener. A subscription
 * request adds its user to the pending set. A NOTIFY body is parsed by regex into the same
 * presence map and followed by one bulk callback. Readers look entries up by a URI's user part and
 * fall back to unknown. close() unregisters and empties both collections, and a fresh successful
 * registration subscribes to the user's contact list.
 */
package com.dalromex.fonup.rlmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.service.pjsip.PJSIPManager;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presence from the stack's SIP_PRESENCE* broadcasts, kept per user: single NOTIFYs and the
 * resource list (RLMI) of the user's contacts, subscribed to after registration. Status 1 is
 * online, 2 offline, anything else unknown.
 */
public class RlmiPresenceManager implements ISipPresenceManager {

	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_ONLINE = 1;
	private static final int STATUS_OFFLINE = 2;

	private final Context mContext;
	private final CopyOnWriteArrayList<ISipPresenceListener> mListeners = new CopyOnWriteArrayList<ISipPresenceListener>();
	/**
	 * Keyed by the URI's user part alone, so two URIs with the same user on different hosts share
	 * one entry.
	 */
	private final ConcurrentHashMap<String, PresenceInfo> mPresences = new ConcurrentHashMap<String, PresenceInfo>();
	/**
	 * A set, so repeated requests from the same user are counted once.
	 */
	private final Set<String> mPendingRequests = ConcurrentHashMap.newKeySet();
	/**
	 * Non-greedy with DOTALL, so each presence block is matched on its own even across line
	 * breaks. Group 1 is the entity and group 2 the block's body.
	 */
	private static final Pattern PIDF = Pattern.compile("<presence[^>]*entity=\"([^\"]*)\"(.*?)</presence>", Pattern.DOTALL);
	private static final Pattern BASIC = Pattern.compile("<basic>\\s*(\\w+)\\s*</basic>");
	/**
	 * A note containing a nested tag or a '<' does not match, and the note is then stored as null.
	 */
	private static final Pattern NOTE = Pattern.compile("<note[^>]*>([^<]*)</note>");

	public RlmiPresenceManager(Context context) {
		mContext = context;
	}

	private final BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SipUri uri = intent.hasExtra("EXTRA_URI") ? SipUri.parse(intent.getStringExtra("EXTRA_URI")) : null;
			if ("com.dalromex.fonup.SIP_PRESENCE".equals(action)) {
				int status = intent.getIntExtra("EXTRA_STATUS", STATUS_UNKNOWN);
				String note = intent.getStringExtra("EXTRA_STATUS_INFO");
				mPresences.put(uri.getUser(), new Presence(status, note));
				for (ISipPresenceListener listener : mListeners) {
					listener.onPresenceChanged(uri, status, note);
				}
			} else if ("com.dalromex.fonup.SIP_PRESENCE_SUBSCRIPTION_REQUEST".equals(action)) {
				mPendingRequests.add(uri.getUser());
				for (ISipPresenceListener listener : mListeners) {
					// Each listener gets the requesting URI and the current count of distinct
					// pending users.
					listener.onPresenceSubscriptionRequestPermissionChanged(uri, mPendingRequests.size());
				}
			} else if ("com.dalromex.fonup.SIP_PRESENCE_NOTIFY".equals(action)) {
				// Entries absent from the body are not removed, so users left out of a partial
				// list keep their earlier presence.
				readPresenceList(intent.getStringExtra("EXTRA_CONTENT"));
				for (ISipPresenceListener listener : mListeners) {
					listener.onAllPresencesChanged();
				}
			}
		}
	};

	/**
	 * The list's body holds one PIDF document per user: its entity, basic status (open or closed)
	 * and an optional note.
	 */
	private void readPresenceList(String content) {
		Matcher presence = PIDF.matcher(content != null ? content : "");
		while (presence.find()) {
			Matcher basic = BASIC.matcher(presence.group(2));
			Matcher note = NOTE.matcher(presence.group(2));
			// No basic element gives unknown and exactly "open" gives online. Anything else gives
			// offline, so "closed" and also "OPEN" both give offline.
			int status = !basic.find() ? STATUS_UNKNOWN : "open".equals(basic.group(1)) ? STATUS_ONLINE : STATUS_OFFLINE;
			// Stored under the entity's user part, the same key the single-update path uses, so
			// whichever broadcast arrives last wins.
			mPresences.put(SipUri.parse(presence.group(1)).getUser(), new Presence(status, note.find() ? note.group(1) : null));
		}
	}

	@Override
	public void open(ISipManager sipManager) {
		IntentFilter filter = new IntentFilter("com.dalromex.fonup.SIP_PRESENCE");
		filter.addAction("com.dalromex.fonup.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
		filter.addAction("com.dalromex.fonup.SIP_PRESENCE_NOTIFY");
		try {
			// From API 33 the flag is passed, so the receiver takes no broadcasts from other apps.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mPresenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mPresenceReceiver, filter);
			}
		} catch (Exception e) {
			Log.w("RlmiPresenceManager error registering receiver - already registered? " + e);
		}
	}

	@Override
	public void close() {
		try {
			// Failing to unregister, as when open() never ran, is only logged, and both
			// collections are cleared regardless.
			mContext.unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			Log.w("RlmiPresenceManager error unregistering receiver: " + e);
		}
		mPresences.clear();
		mPendingRequests.clear();
	}

	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
		// Copy-on-write lets the receiver iterate while listeners are added or removed.
		// addIfAbsent keeps one listener from being called twice per event.
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return mPendingRequests.size();
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri uri) {
		PresenceInfo info = mPresences.get(uri.getUser());
		// The unknown fallback is a fresh object each time and is never stored.
		return info != null ? info : new Presence(STATUS_UNKNOWN, null);
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
		// Only the transition into 200 subscribes: a last status of 408 followed by 200
		// subscribes, while a refresh from 200 to 200 does not.
		if (status == 200 && lastStatus != 200) {
			// the service runs in this process; the server keeps the list of the user's contacts
			Settings settings = VippieApplication.getSettings();
			PJSIPManager.rlmiSubscribeToList("sip:" + settings.getUserName() + "-list@" + settings.getSipServer());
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

	private static class Presence implements PresenceInfo {

		private final int mStatus;
		private final String mNote;

		Presence(int status, String note) {
			mStatus = status;
			mNote = note;
		}

		@Override
		public int getPresenceStatus() {
			return mStatus;
		}

		@Override
		public int getSipPresenceIconResource() {
			// Offline shows the dnd icon; unknown, and any other value, shows the away icon.
			switch (mStatus) {
			case STATUS_ONLINE:
				return R.drawable.ic_xmpp_online;
			case STATUS_OFFLINE:
				return R.drawable.ic_xmpp_dnd;
			default:
				return R.drawable.ic_xmpp_away;
			}
		}

		@Override
		public String getPresenceText() {
			return mNote != null ? mNote : "";
		}
	}
}
