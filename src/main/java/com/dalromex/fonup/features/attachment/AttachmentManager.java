/*
 * Handles the files attached to chat messages. Static helpers parse the attachment marker at the
 * start of a message body. sendFile uploads a stream and builds the marker for the new id, and
 * getFile and getFileImage download a file by id into the local attachments folder. Downloads
 * record their progress in a concurrent map keyed by id and report each change to the optional
 * listener, so a UI can either poll getFileProgress or listen. The HTTP requests run on the
 * calling thread.
 */
package com.dalromex.fonup.features.attachment;

import android.content.Context;
import android.util.Base64;

import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files sent with messages. An attachment message body reads ~[ATT T:'type' I:'id' E:'.ext'],
 * type 0 image, 1 video, 2 audio; files go to /sdcard/Vippie/attachments/. The web server keeps
 * the files: a form with the data "d" (base64) and extension "e" stores one and answers its id;
 * a form with the id "i" (and a thumbnail size "w", "h") answers the data.
 */
public class AttachmentManager {

	/** Progress of an id with no transfer; the same Integer object is returned every time. */
	public static final Integer ATTACHMENT_NONE = Integer.valueOf(-1);

	/**
	 * Anchored at the start of the body. Group 1 is the single-digit type, group 2 the id, and
	 * group 3 the extension, which may be empty. Example: "~[ATT T:'0' I:'42' E:'.jpg']" gives 0,
	 * 42 and ".jpg".
	 */
	private static final Pattern ATTACHMENT = Pattern.compile("^~\\[ATT T:'(\\d)' I:'(\\d+)' E:'([^']*)'\\]");

	private static final String ATTACHMENTS_PATH = "/sdcard/Vippie/attachments/";
	private static final String WS_ATTACHMENT = VersionManager.VIPPIE_WEB_SERVER + "/attachment.ashx";

	private IOnProgressChangeListener mListener;
	/**
	 * Holds only transfers in progress. An id is removed when its download ends, so an absent id
	 * means no transfer.
	 */
	private final ConcurrentHashMap<Long, Integer> mProgress = new ConcurrentHashMap<Long, Integer>();

	public AttachmentManager(Context context) {
	}

	/**
	 * -1 for a plain message.
	 */
	public static int getAttMessageType(String body) {
		Matcher matcher = ATTACHMENT.matcher(body);
		// A body without the marker gives -1. Because the pattern starts with ^, any text before
		// the marker also makes the match fail.
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	public static Long getAttMessageId(String body) {
		Matcher matcher = ATTACHMENT.matcher(body);
		return matcher.find() ? Long.valueOf(matcher.group(2)) : null;
	}

	/**
	 * The extension with its dot, e.g. ".jpg".
	 */
	public static String getAttMessageExtension(String body) {
		Matcher matcher = ATTACHMENT.matcher(body);
		return matcher.find() ? matcher.group(3) : "";
	}

	/**
	 * 0-100 while the file transfers, else ATTACHMENT_NONE.
	 */
	public Integer getFileProgress(Long id) {
		// A null id returns ATTACHMENT_NONE without a lookup, because ConcurrentHashMap does not
		// accept null keys.
		Integer progress = id == null ? null : mProgress.get(id);
		return progress != null ? progress : ATTACHMENT_NONE;
	}

	public void setOnProgressChangeListener(IOnProgressChangeListener listener) {
		mListener = listener;
	}

	public void getFile(String userName, long id, String ext) {
		// Fetches the full file and saves it as <id><ext>. The 0x0 size asks for the original
		// rather than a thumbnail.
		download(userName, id, 0, 0, id + ext);
	}

	/**
	 * 0x0 fetches the full image <id><ext>, any other size the thumbnail thumb_<id><ext>; returns
	 * its path, "" on failure.
	 */
	public String getFileImage(String userName, long id, int width, int height, String ext) {
		// Example: id 42, ext ".jpg" and size 120x90 give thumb_42.jpg; size 0x0 gives 42.jpg.
		String name = (width == 0 && height == 0 ? "" : "thumb_") + id + ext;
		return download(userName, id, width, height, name) ? ATTACHMENTS_PATH + name : "";
	}

	private boolean download(String userName, long id, int width, int height, String name) {
		// Progress only marks the start and the end. It is set to 0 here, and the finally block
		// removes the id and reports 100 however the download ended.
		setProgress(id, 0);
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("un", userName));
			params.add(new BasicNameValuePair("i", String.valueOf(id)));
			params.add(new BasicNameValuePair("w", String.valueOf(width)));
			params.add(new BasicNameValuePair("h", String.valueOf(height)));
			String data = new FastPostHttp().request(params, WS_ATTACHMENT);
			// An empty reply is treated as a failure: no file is written and false is returned.
			if (data.length() == 0) {
				return false;
			}
			// The reply is base64 text. A decoding or write error is caught below and also returns
			// false.
			write(Base64.decode(data, Base64.DEFAULT), name);
			return true;
		} catch (Exception e) {
			Log.e("AttachmentManager: cannot download " + name, e);
			return false;
		} finally {
			setProgress(id, -1);
		}
	}

	/**
	 * Uploads a file and keeps a copy for the sender's own conversation; returns the body of its
	 * attachment message.
	 */
	public String sendFile(String userName, int type, InputStream in, String ext) throws Exception {
		// The whole stream is read into memory because it is needed twice: as base64 for the
		// upload and as raw bytes for the local copy.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			data.write(buffer, 0, count);
		}
		// This method closes the stream after reading it to the end.
		in.close();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("un", userName));
		params.add(new BasicNameValuePair("e", ext));
		params.add(new BasicNameValuePair("d", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)));
		// The trimmed reply body must be the new numeric id. Anything else throws
		// NumberFormatException to the caller before any file is written.
		long id = Long.parseLong(new FastPostHttp().request(params, WS_ATTACHMENT).trim());
		// Saved under the same <id><ext> name that getFile uses, so the sender's copy is found the
		// same way as a downloaded one.
		write(data.toByteArray(), id + ext);
		// The marker matches ATTACHMENT only when the type is a single digit and the extension
		// contains no quotes.
		return "~[ATT T:'" + type + "' I:'" + id + "' E:'" + ext + "']";
	}

	private static void write(byte[] data, String name) throws Exception {
		File file = new File(ATTACHMENTS_PATH, name);
		// Creates the attachments folder on first use. An existing file with the same name is
		// overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/**
	 * -1 ends the transfer.
	 */
	private void setProgress(long id, int progress) {
		if (progress < 0) {
			mProgress.remove(Long.valueOf(id));
		} else {
			mProgress.put(Long.valueOf(id), Integer.valueOf(progress));
		}
		if (mListener != null) {
			// Listeners see 100 when a transfer ends, whether it succeeded or failed, and the id
			// is removed at the same time.
			mListener.onProgressChanged(Long.valueOf(id), progress < 0 ? 100 : progress);
		}
	}
}
