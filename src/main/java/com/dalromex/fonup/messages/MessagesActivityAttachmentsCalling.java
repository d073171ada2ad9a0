/*
 * On first creation it either takes the stream from a share intent or opens a picker for image,
 * video or audio content; a recreated activity does neither. sendAttachment works out the MIME
 * type and extension and uploads the stream on a worker thread through the attachment manager. It
 * then passes the returned body to MessagesActivity.send on the UI thread. The peer comes from the
 * extras set by putPeer.
 */
package com.dalromex.fonup.messages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.ShareActionHelper;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Sends an attachment to the peer of the current call (or to the number picked for a file shared
 * into the app, ShareActivity): a picked or shared image, video or audio file is uploaded and sent
 * as an attachment message.
 */
public class MessagesActivityAttachmentsCalling extends MessagesActivityCalling {
	private static final int REQUEST_CODE_PICK_FILE = 10002;
	/**
	 * The index in this array is the attachment type passed on: 0 image, 1 video, 2 audio.
	 */
	private static final String[] TYPES = { "image/", "video/", "audio/" };

	public static Intent createStartIntent(Activity activity, SipUri uri) {
		return putPeer(new Intent(activity, MessagesActivityAttachmentsCalling.class), uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null savedInstanceState means first creation, so recreating the activity neither sends
		// nor picks again.
		if (savedInstanceState == null && ShareActionHelper.isActionShareForIntent(getIntent())) {
			sendAttachment(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		} else if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("*/*");
			pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*", "audio/*" });
			startActivityForResult(pick, REQUEST_CODE_PICK_FILE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other requests, such as the location picker's, go to MessagesActivity.
		if (requestCode != REQUEST_CODE_PICK_FILE) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			sendAttachment(data.getData());
		}
	}

	/**
	 * Uploads off the UI thread, then sends the attachment message.
	 */
	private void sendAttachment(final Uri file) {
		// The resolver's type is preferred, and the extension from the URI string fills the other
		// gap. A ".jpg" URL with no resolver type gives image/jpeg.
		String mime = getContentResolver().getType(file);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
		if (mime == null) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		} else if (extension.length() == 0) {
			// An empty extension is derived from the MIME type.
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
		}
		final String ext = extension;
		int type = -1;
		for (int i = 0; mime != null && i < TYPES.length; i++) {
			if (mime.startsWith(TYPES[i])) {
				type = i;
			}
		}
		// Types outside the three families, or unknown types, are logged and dropped.
		if (type == -1) {
			Log.w("MessagesActivityAttachmentsCalling: not an image, video or audio file: " + file);
			return;
		}
		final int attachmentType = type;
		// The upload runs off the UI thread because it does file and network IO.
		new Thread() {
			@Override
			public void run() {
				try {
					// The extension is passed with a leading dot. The returned body is the message
					// to send.
					final String body = VippieApplication.getSipManager().getAttachmentManager().sendFile(VippieApplication.getSettings().getUserName(),
							attachmentType, getContentResolver().openInputStream(file), "." + ext);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// send touches views, so it runs on the UI thread. The body is stored
							// and sent unescaped.
							send(body, body);
						}
					});
				} catch (Exception e) {
					// A failed upload only logs and sends nothing.
					Log.e("MessagesActivityAttachmentsCalling: cannot send " + file, e);
				}
			}
		}.start();
	}
}
