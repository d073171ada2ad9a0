/*
 * Puts a service into the foreground with an ongoing notification that opens an activity when
 * tapped, and takes it out again. The constructor stores the service. startForeground builds the
 * notification through createNotification and posts it under one fixed ID. stopForeground leaves
 * foreground state and removes that notification.
 */
package com.dalromex.fonup.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

public class ServiceForegroundController {
	/**
	 * The ID is derived from the class name's hash, so start and stop calls from every instance
	 * use one shared notification ID.
	 */
	private static final int ID = ServiceForegroundController.class.getName().hashCode();
	
	private Service mService;
	
	public ServiceForegroundController(Service service) {
		mService = service;
	}
	
	/**
	 * Builds an intent for the given activity class with the flags and any extras. It wraps the
	 * intent in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so extras of a
	 * matching existing PendingIntent are replaced. It then sets the icon, ticker and texts and
	 * adds FLAG_ONGOING_EVENT so the notification can't be swiped away.
	 */
	private Notification createNotification(
			int icon,
			String title,
			String description,
			String ticker,
			Class<?> clazz, int flags, Bundle b) {
		
		Intent i = new Intent(mService, clazz);
		i.addFlags(flags);
		if (b != null)
			i.putExtras(b);
		
		PendingIntent pendingIntent = null;
		if (i != null) {
			pendingIntent = PendingIntent.getActivity(mService, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		Notification notification = new Notification(icon, ticker, 0);
		if (pendingIntent != null) {
			notification.setLatestEventInfo(mService, title, description, pendingIntent);
		}
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		return notification;
	}
	
	public void startForeground(
			int icon,
			String title,
			String description,
			String ticker,
			Class<?> clazz, int flags, Bundle b) {
		mService.startForeground(ID, createNotification(icon, title, description, ticker, clazz, flags, b));
	}
	
	public void stopForeground() {
		// Passing true removes the notification as well as leaving foreground state.
		mService.stopForeground(true);
	}
	
}
