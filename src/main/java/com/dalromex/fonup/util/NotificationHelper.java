/*
 * Posts two kinds of notification, messages and voice mail, each under its own fixed id. A new
 * notification therefore replaces the previous one of its kind, and clearMessageNotification can
 * cancel by id. Both go through notify, which creates the channel on newer Android versions,
 * builds an auto-cancelling notification and attaches a PendingIntent that starts the activity the
 * caller prepared.
 */
package com.dalromex.fonup.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalromex.fonup.R;
import com.dalromex.fonup.features.voicemail.MainVoicemailActivity;
import com.dalromex.fonup.messages.MessagesActivity;

/**
 * Status bar notifications of new messages and voice messages.
 */
public final class NotificationHelper {

	private static final int MESSAGE_NOTIFICATION_ID = 1;
	private static final int MWI_NOTIFICATION_ID = 2;
	private static final String CHANNEL_ID = "messages";

	private NotificationHelper() {
	}

	/**
	 * Tapping it opens the chat with the sender.
	 */
	public static void showMessageNotification(int messagesType, Context context, String displayName, String body, String login) {
		Intent intent = new Intent(context, MessagesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MESSAGES_TYPE", messagesType);
		intent.putExtra("EXTRA_ADDRESS", displayName);
		intent.putExtra("EXTRA_LOGIN", login);
		// Each new message overwrites the one before, showing only the latest sender and text.
		notify(context, MESSAGE_NOTIFICATION_ID, android.R.drawable.stat_notify_chat, displayName, body, intent);
	}

	public static void clearMessageNotification(Context context) {
		getManager(context).cancel(MESSAGE_NOTIFICATION_ID);
	}

	/**
	 * Tapping it opens the voice mail.
	 */
	public static void showMwiNotification(Context context, int newCount) {
		Intent intent = new Intent(context, MainVoicemailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", 0);
		notify(context, MWI_NOTIFICATION_ID, android.R.drawable.stat_notify_voicemail, context.getString(R.string.new_messages_title),
				context.getString(R.string.new_messages_voice_msg, newCount), intent);
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void notify(Context context, int id, int icon, String title, String text, Intent intent) {
		NotificationManager manager = getManager(context);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Channels are required from API 26; creating one that already exists leaves the
			// user's settings for it as they are.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		manager.notify(id, builder.build());
	}
}
