// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil), which is
// not available here: only the members MapActivity calls. Play services are reported present; only a
// test's own call to setStatus changes that.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

	private static int sStatus = 0;

	/**
	 * For tests only: the status that isGooglePlayServicesAvailable answers (0 = present, 1 = missing).
	 */
	public static void setStatus(int status) {
		sStatus = status;
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return sStatus;
	}

	/**
	 * requestCode is ignored and the dialog only shows the code, unlike the Play services dialog,
	 * which starts the fix.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).setOnCancelListener(cancelListener).create();
	}
}
