/*
 * Shows voicemail-waiting notifications while SIP is registered: open() registers a receiver for
 * the service's MWI broadcasts, which hands the body to onMwiNotify, and close() unregisters it.
 */
package com.dalromex.fonup.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalromex.fonup.util.NotificationHelper;
import com.jalvatra.sip.AbstractSipMwiManager;
import com.jalvatra.sip.ISipManager;

/**
 * {@link ISipMwiManager} based on {@link SipService}.
 *
 */
public class SipMwiManager extends AbstractSipMwiManager {

	protected SipMwiManager(Context context) {
			mContext = context;
	}

	Context mContext;

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);

		mContext.registerReceiver(mMwiReceiver, new IntentFilter("com.dalromex.fonup.MWI"));
	}

	private BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get content out of intent
			String content = intent.getStringExtra("EXTRA_MESSAGE_BODY");
			int newCount = onMwiNotify(content);	
			// A zero or negative count posts nothing, so an empty mailbox raises no notification.
			if (newCount > 0) {
				NotificationHelper.showMwiNotification(context, newCount);
			}
		}		
	};	
	
	@Override
	protected void close() {
		super.close();
		try {
			mContext.unregisterReceiver(mMwiReceiver);
		} catch (Exception e) {
			// already unregistered
		}
	}
	
}
