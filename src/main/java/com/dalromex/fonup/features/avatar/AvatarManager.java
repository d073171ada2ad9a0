/*
 * Downloads each user's avatar picture and thumbnail from the web server, decodes them from base64
 * and writes them as JPEG files to a fixed avatars folder. Path lookups then only check whether
 * those files exist. loadAvatars drives the download with one save call per image kind, and each
 * call is a blocking HTTP post. open, close and the SIP manager callbacks do nothing.
 */
package com.dalromex.fonup.features.avatar;

import android.util.Base64;

import com.dalromex.fonup.http.FastPostHttpUserAuth;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Avatars of app users, kept as files under /sdcard/Vippie/avatars/, where the contacts and messages
 * read them. A missing file is reported as the string "null".
 */
public class AvatarManager implements ISipManager.SipManagerListener {

	private static final String AVATAR_URL = VersionManager.VIPPIE_WEB_SERVER + "/avatar.ashx";

	public void open() {
	}

	public void close() {
	}

	public String getThumbnailFilename(String login) {
		return existingPath(login + "_thumbnail.jpg");
	}

	public String getAvatarFullPath(String login) {
		return existingPath(login + ".jpg");
	}

	private static File avatarsDir() {
		return new File("/sdcard/Vippie/avatars");
	}

	private static String existingPath(String name) {
		File file = new File(avatarsDir(), name);
		// Returns the literal text "null" rather than a null reference, so callers must compare
		// against that string.
		return file.exists() ? file.getPath() : "null";
	}

	/**
	 * Downloads each login's picture and thumbnail (the server answers them in base64, "" when the
	 * user has none); call off the UI thread.
	 */
	public void loadAvatars(Collection<String> logins) {
		// Creates the folder and its parents before any write. The result is ignored, so a failure
		// only shows up later as an exception from FileOutputStream.
		avatarsDir().mkdirs();
		for (String login : logins) {
			// A failure for one login is logged and skipped, and the remaining logins are still
			// fetched. If the picture is saved but the thumbnail fails, the picture file is kept.
			try {
				save(login, "0", login + ".jpg");
				save(login, "1", login + "_thumbnail.jpg");
			} catch (Exception e) {
				Log.w("AvatarManager: no avatar for " + login + ": " + e);
			}
		}
	}

	/**
	 * The "t" field selects the image: "0" for the full picture, "1" for the thumbnail.
	 */
	private static void save(String login, String thumbnail, String name) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("l", login));
		form.add(new BasicNameValuePair("t", thumbnail));
		byte[] image = Base64.decode(new FastPostHttpUserAuth().request(form, AVATAR_URL), Base64.DEFAULT);
		// An empty answer decodes to zero bytes, so nothing is written and any older file for that
		// login stays in place.
		if (image.length > 0) {
			FileOutputStream out = new FileOutputStream(new File(avatarsDir(), name));
			out.write(image);
			out.close();
		}
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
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
