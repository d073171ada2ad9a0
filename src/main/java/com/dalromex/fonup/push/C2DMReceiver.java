/*
 * Sorts each broadcast into a registration answer, which is only logged, or a push, which first
 * records the message id, wakes the SIP manager if needed and then starts the pop-up activity in a
 * new task.
 */
package com.dalromex.fonup.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.util.Log;

/**
 * Receives push notifications (C2DM). A push opens PushNotificationActivity with the push's extras
 * and its "type" as "push_notification_type" (default 1, message); when the app is not running the
 * SIP manager is started in push mode. The "id" of a pushed message is recorded, so the SIP
 * message that follows raises no second notification.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			Log.i("C2DMReceiver: registration id " + intent.getStringExtra("registration_id") + ", error " + intent.getStringExtra("error"));
			return;
		}
		String type = intent.getStringExtra("type");
		String messageId = intent.getStringExtra("id");
		if (messageId != null) {
			// Recorded before the SIP manager is opened below, so a message it receives right away
			// is already known.
			VippieApplication.getLastRecievedMessageIDs().add(messageId);
		}
		if (!VippieApplication.isApplicationRunning()) {
			VippieApplication.getSipManager().open(true);
		}
		Intent push = new Intent(context, PushNotificationActivity.class);
		push.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
		// Needed because the activity is started from a receiver's context, which has no task of
		// its own.
		push.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		push.putExtras(intent);
		// The type arrives as a string extra and is passed on as an int; with no type the pop-up
		// shows a message.
		push.putExtra("push_notification_type", type != null ? Integer.parseInt(type) : 1);
		context.startActivity(push);
	}
}
