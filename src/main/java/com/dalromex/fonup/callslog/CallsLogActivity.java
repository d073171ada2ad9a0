/*
 * Screen listing the calls log. A filter kind (ALL or a call type) picks what fetch reads and what
 * clear deletes. The screen listens to the log, so every change, including its own deletions,
 * refreshes the list on the UI thread.
 */
package com.dalromex.fonup.callslog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.ContactInfoActivity;
import com.dalromex.fonup.sip.SipServersManager;
import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

/**
 * The calls log, newest first: all calls or one kind (incoming, outgoing, missed). A tap calls
 * the number back, a long press shows its contact details; the row button removes the call, the
 * clear button the calls of the kind shown.
 */
public class CallsLogActivity extends VippieActivity implements CallsLog.OnCallLogChangeListener {
	private static final int ALL = -1;
	/**
	 * INCOMING and MISSED equal the log's call types 0 and 2, so mShown can be passed straight to
	 * fetch and remove; OUTGOING needs special handling, because outgoing spans two types.
	 */
	private static final int INCOMING = 0;
	private static final int OUTGOING = 1;
	private static final int MISSED = 2;

	private CallsLogListAdapter mAdapter;
	private int mShown = ALL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calls_log_activity);
		mAdapter = new CallsLogListAdapter(this, false, true) {
			@Override
			public void onItemButtonClick(CallsLogEntry entry) {
				VippieApplication.getCallLog().remove(entry);
			}
		};
		ListView list = (ListView) findViewById(R.id.calls_log_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallsLogEntry entry = (CallsLogEntry) mAdapter.getItem(position);
				// Calling back always uses audio; the host is empty, and makeCall fills it in.
				VippieApplication.makeCall(CallsLogActivity.this, SipUri.create(entry.getNumber(), "", entry.getDisplayname(), ""), 1);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CallsLogEntry entry = (CallsLogEntry) mAdapter.getItem(position);
				Intent intent = new Intent(CallsLogActivity.this, ContactInfoActivity.class);
				intent.putExtra("EXTRA_NUMBER", entry.getNumber());
				// a call with another app user is made to the user's login; the name shown is the number
				if (!entry.getNumber().startsWith(SipServersManager.GSM_CALL_PREFIX)) {
					intent.putExtra("EXTRA_LOGIN", entry.getNumber());
					if (!StringUtils.isNullOrEmpty(entry.getDisplayname())) {
						intent.putExtra("EXTRA_NUMBER", entry.getDisplayname());
					}
				}
				startActivity(intent);
				return true;
			}
		});
		// Each filter button only changes mShown and refreshes the list; clear later uses the same
		// kind.
		showOnClick(R.id.calls_log_all, ALL);
		showOnClick(R.id.calls_log_incoming, INCOMING);
		showOnClick(R.id.calls_log_outgoing, OUTGOING);
		showOnClick(R.id.calls_log_missed, MISSED);
		findViewById(R.id.calls_log_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		VippieApplication.getCallLog().registerListener(this);
		// Called directly once, to fill the list before any change arrives.
		onCallLogChanged();
	}

	private void showOnClick(int buttonId, final int kind) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShown = kind;
				onCallLogChanged();
			}
		});
	}

	/**
	 * Outgoing calls are of types 1 and 3.
	 */
	private CallsLogEntry[] fetch() {
		CallsLog log = VippieApplication.getCallLog();
		switch (mShown) {
		case ALL:
			return log.fetch();
		case OUTGOING:
			return log.fetchOutgoingByNumber(null);
		default:
			return log.fetch(mShown);
		}
	}

	private void clear() {
		CallsLog log = VippieApplication.getCallLog();
		switch (mShown) {
		case ALL:
			// Every row is removed. The listener then refreshes the list, so nothing is reloaded
			// here.
			log.remove();
			break;
		case OUTGOING:
			log.remove(1);
			log.remove(3);
			break;
		default:
			log.remove(mShown);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the log from holding this screen after it is gone.
		VippieApplication.getCallLog().unregisterListener(this);
		super.onDestroy();
	}

	/**
	 * Listeners run on the thread that changed the log.
	 */
	@Override
	public void onCallLogChanged() {
		// From the UI thread the runnable runs at once; from other threads it is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.setEntries(fetch());
			}
		});
	}
}
