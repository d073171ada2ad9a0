package com.dalromex.fonup.features.attachment;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files sent with messages. An attachment message body reads ~[ATT T:'type' I:'id' E:'.ext'],
 * type 0 image, 1 video, 2 audio; files go to /sdcard/Vippie/attachments/.
 */
public class AttachmentManager {

	/** Progress of an id with no transfer; the same Integer object is returned every time. */
	public static final Integer ATTACHMENT_NONE = Integer.valueOf(-1);

	private static final Pattern ATTACHMENT = Pattern.compile("^~\\[ATT T:'(\\d)' I:'(\\d+)' E:'([^']*)'\\]");

	private final Context mContext;
	private final ConcurrentHashMap<Long, Integer> mProgress = new ConcurrentHashMap<Long, Integer>();

	public AttachmentManager(Context context) {
		mContext = context;
	}

	/**
	 * -1 for a plain message.
	 */
	public static int getAttMessageType(String body) {
		Matcher matcher = ATTACHMENT.matcher(body);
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
		Integer progress = id == null ? null : mProgress.get(id);
		return progress != null ? progress : ATTACHMENT_NONE;
	}

	public void getFile(String userName, long id, String ext) {
		// TODO(fill): download attachment id into /sdcard/Vippie/attachments/<id><ext>, reporting 0-100 in mProgress while it runs
	}

	/**
	 * 0x0 fetches the full image <id><ext>, any other size the thumbnail thumb_<id><ext>; returns
	 * a non-empty text on success.
	 */
	public String getFileImage(String userName, long id, int width, int height, String ext) {
		// TODO(fill): download the image (or a width x height thumbnail) into /sdcard/Vippie/attachments/ and return its path, "" on failure
		return "";
	}
}
