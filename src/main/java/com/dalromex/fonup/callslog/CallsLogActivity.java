package com.dalromex.fonup.callslog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

/**
 * The calls log, newest first. A tap calls the number back; the row button removes the call.
 */
public class CallsLogActivity extends VippieActivity implements CallsLog.OnCallLogChangeListener {
	private CallsLogListAdapter mAdapter;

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
				VippieApplication.makeCall(CallsLogActivity.this, SipUri.create(entry.getNumber(), "", entry.getDisplayname(), ""), 1);
			}
		});
		VippieApplication.getCallLog().registerListener(this);
		onCallLogChanged();
	}

	@Override
	protected void onDestroy() {
		VippieApplication.getCallLog().unregisterListener(this);
		super.onDestroy();
	}

	/**
	 * Listeners run on the thread that changed the log.
	 */
	@Override
	public void onCallLogChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.setEntries(VippieApplication.getCallLog().fetch());
			}
		});
	}
}
