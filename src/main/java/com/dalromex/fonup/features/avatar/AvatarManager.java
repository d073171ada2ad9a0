package com.dalromex.fonup.features.avatar;

import com.jalvatra.sip.ISipManager;

import java.io.File;

/**
 * Avatars of app users, kept as files under /sdcard/Vippie/avatars/. A missing file is reported
 * as the string "null".
 */
public class AvatarManager implements ISipManager.SipManagerListener {

	private static final String AVATARS_PATH = "/sdcard/Vippie/avatars/";

	public void open() {
	}

	public void close() {
	}

	public String getThumbnailFilename(String login) {
		return existingPath(login + "_thumbnail.jpg");
	}

	public String getAvatarFullPath(String login) {
		if (login == null) {
			return "null";
		}
		return existingPath(login + ".jpg");
	}

	private static String existingPath(String name) {
		File file = new File(AVATARS_PATH, name);
		return file.exists() ? file.getPath() : "null";
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
		if (status == 200 && lastStatus != 200) {
			// TODO(fill): off the UI thread, download the avatars of known app logins into AVATARS_PATH (<login>.jpg, <login>_thumbnail.jpg)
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
}
