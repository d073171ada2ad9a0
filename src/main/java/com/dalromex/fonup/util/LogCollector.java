/*
 * Dumps the system log into memory and opens a chooser to send it as plain text to
 * VersionManager.LOG_SMTP_TO.
 */
package com.dalromex.fonup.util;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Sends the system log by e-mail.
 */
public final class LogCollector {

	private LogCollector() {
	}

	public static void handleSystemLog(Context context) {
		StringBuilder log = new StringBuilder();
		try {
			// -d makes logcat print the current buffer and exit, so the read loop ends; -v time
			// prefixes each line with a timestamp.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			// A failed read still opens the mail, carrying whatever lines were read.
			Log.e("LogCollector: reading the system log failed", e);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { VersionManager.LOG_SMTP_TO });
		intent.putExtra(Intent.EXTRA_SUBJECT, VersionManager.LOG_SMTP_SUBJECT);
		intent.putExtra(Intent.EXTRA_TEXT, log.toString());
		context.startActivity(Intent.createChooser(intent, null));
	}
}
