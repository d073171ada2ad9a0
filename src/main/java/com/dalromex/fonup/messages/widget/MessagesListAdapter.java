/*
 * Binds a list of chat messages to row views, picking an incoming or outgoing row layout by
 * message direction and filling it with an avatar, text or attachment controls, a status line, a
 * sending indicator and a delivered mark. Callers load data through setEntries or updateEntry on
 * the main thread, and each message is wrapped in a MessageItem that caches its HTML body. getView
 * recycles rows through a ViewHolder and hands them to updateView, which first resets every
 * attachment control and then lets the image, video, audio or location handler show what that row
 * needs. Attachment downloads run on AsyncTasks, and progress callbacks are routed through
 * mHandler; both redraw the list with notifyDataSetChanged. Avatars are kept in cachedBitmap
 * across redraws.
 */
package com.dalromex.fonup.messages.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.dalromex.fonup.features.attachment.IOnProgressChangeListener;
import com.dalromex.fonup.features.attachment.ImageViewer;
import com.dalromex.fonup.features.geolocation.GeolocationManager;
import com.dalromex.fonup.features.geolocation.MapActivity;
import com.dalromex.fonup.features.geolocation.VippieMark;
import com.dalromex.fonup.messages.EmotIconsImageGetter;
import com.dalromex.fonup.messages.MessageBodyEscapingHelper;
import com.dalromex.fonup.messages.MessageHtmlFormater;
import com.dalromex.fonup.messages.SpecialMessage;
import com.dalromex.fonup.service.xmpp.IXmppContactsRepository;
import com.dalromex.fonup.service.xmpp.IXmppManager;
import com.dalromex.fonup.service.xmpp.XmppAccount;
import com.dalromex.fonup.service.xmpp.XmppContact;
import com.dalromex.fonup.util.DateAndTimeFormater;
import com.dalromex.fonup.util.IImageRepository;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.widget.SendingIndicator;
import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;

public class MessagesListAdapter extends BaseAdapter implements IOnProgressChangeListener {
	/**
	 * Key of the fallback avatar in cachedBitmap; the constructor stores it, so every avatar
	 * branch can fall back to it.
	 */
	private static final String DEFAULT_AVATAR = "default_avatar";
	/**
	 * Base directory for attachments and their thumb_ copies. It ends with a slash, so new
	 * File(ATTACHMENTS_PATH, name) and plain concatenation give the same path.
	 */
	private static final String ATTACHMENTS_PATH = "/sdcard/Vippie/attachments/";
	/**
	 * The states setAttachmentView accepts; any other value leaves the download and show buttons
	 * as they are.
	 */
	private static final int ATTACHMENT_STATE_DOWNLOADED = 1;
	private static final int ATTACHMENT_STATE_DOWNLOAD = 2;

	private final LayoutInflater mLayoutInflater;
	private final Context mContext;
	private EmotIconsImageGetter mEmotIconsImageGetter;

	/**
	 * Null until setEntries runs. getCount and getItem(int) treat null as an empty list, but
	 * getItem(long) and getMessage need it set.
	 */
	private List<MessageItem> mMessages;
	/**
	 * Set through setContact; getAddress dereferences it for incoming messages whose type is not
	 * 1, so it must be set before that path runs.
	 */
	private Contact mContact;
	private RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
	/**
	 * One map for the adapter's lifetime, keyed by an incoming sender's login, the own user name,
	 * a contact address or DEFAULT_AVATAR. All four kinds of key share the same map.
	 */
	private Map<String, Bitmap> cachedBitmap =new HashMap<String, Bitmap>();
	/**
	 * Message code that mHandler turns into notifyDataSetChanged; REFRESH is the only code its
	 * handleMessage acts on.
	 */
	private final static int REFRESH = 0;
	private final static int GET_IMAGE = 1;
	private final static int GET_FILE = 2;

	public MessagesListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mEmotIconsImageGetter = new EmotIconsImageGetter(context);
		// Decodes the placeholder once up front, so rows without an avatar reuse a single bitmap.
		cachedBitmap.put(DEFAULT_AVATAR, BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.ic_list_contact));
	}

	@Override
	public int getCount() {
		return mMessages != null ? mMessages.size() : 0;
	}

	@Override
	public Object getItem(int postition) {
		return mMessages != null ? mMessages.get(postition) : null;
	}

	/**
	 * Scans from the last entry backwards, so when ids repeat, the match nearest the end wins.
	 * Returns null when nothing matches and expects setEntries to have run.
	 */
	public MessageItem getItem(long id) {
		for (int i = mMessages.size() - 1; i >= 0; --i) {
			MessageItem msg = mMessages.get(i);

			if (msg.getMessage().getId() == id) {
				return msg;
			}
		}

		return null;
	}

	@Override
	public long getItemId(int postition) {
		return postition;
	}

	/**
	 * Must agree with getResourceId: direction 0 gives type 0 and the incoming layout, and any
	 * other direction gives type 1 and the outgoing layout. That way a recycled convertView always
	 * carries the layout its row needs. getViewTypeCount must stay 2 to cover both values.
	 */
	public int getItemViewType(int position) {
		com.jalvatra.messages.Message msg = getMessage(position);
		return msg != null && msg.getDirection() != 0 ? 1 : 0;
	}

	public int getViewTypeCount() {
		return 2;
	}

	private int getResourceId(int position) {
		com.jalvatra.messages.Message msg = getMessage(position);
		// A null message falls back to the generic row layout.
		return msg != null ? getMessageDirectionResourceId(msg) : R.layout.messages_list_row;
	}

	private int getMessageDirectionResourceId(com.jalvatra.messages.Message msg) {
		return msg.getDirection() == 0 ? getMessageDirectionIncomingResourceId()
				: getMessageDirectionOutgoingResourceId();
	}

	/**
	 * Protected so a subclass can swap the row layouts, but getItemViewType still distinguishes
	 * only two types.
	 */
	protected int getMessageDirectionOutgoingResourceId() {
		return R.layout.messages_outgoing_list_row;
	}

	protected int getMessageDirectionIncomingResourceId() {
		return R.layout.messages_incoming_list_row;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflates only when there is no recycled view. The holder rides in the view's tag, so
		// later binds skip findViewById.
		if (convertView == null) {
			int resId = getResourceId(position);
			convertView = mLayoutInflater.inflate(resId, null);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MessageItem messageItem = (MessageItem) getItem(position);
		messageItem.getMessage();
		// Binding runs for new and recycled views alike, because a recycled view still shows the
		// previous row's content.
		updateView(holder, messageItem);

		return convertView;
	}

	private com.jalvatra.messages.Message getMessage(int position) {
		MessageItem entry = (MessageItem) getItem(position);
		return entry.getMessage();
	}

	private ViewHolder createViewHolder(View view) {
		ViewHolder holder = new ViewHolder();

		// An id missing from the inflated layout leaves its field null; setIcon and
		// setMessageState check icon and date for that reason.
		holder.icon = (ImageView) view.findViewById(R.id.messages_list_row_icon);
		holder.address = (TextView) view.findViewById(R.id.messages_list_row_address);
		holder.text = (TextView) view.findViewById(R.id.messages_list_row_text);
		holder.date = (TextView) view.findViewById(R.id.messages_list_row_date);
		holder.attachment = (ImageView) view.findViewById(R.id.messages_list_row_attachment_img);
		holder.progress = (ProgressBar) view.findViewById(R.id.message_attachment_progress_bar);
		holder.delivered = (ImageView) view.findViewById(R.id.messages_message_delivered);
		holder.show = (ImageButton) view.findViewById(R.id.messages_list_row_attachment_view);
		holder.download = (ImageButton) view.findViewById(R.id.messages_list_row_attachment_download);
		holder.sending = (SendingIndicator) view.findViewById(R.id.messages_list_row_sending);

		return holder;
	}

	private void updateView(ViewHolder holder, MessageItem messageItem) {
		final com.jalvatra.messages.Message entry = messageItem.getMessage();
		setIcon(holder.icon, entry);

		// Attachment type -1 means there is no attachment. The checks run in order: attachment,
		// then the location-prefix body, then special or plain text. Each branch starts with
		// setAttachmentMessageStyle, which resets controls left over from another row.
		if (entry.getAttachmentType() != -1) {
			setAttachmentMessageStyle(true, holder);
			handleAttachmentMessage(holder, entry);
			holder.text.setText(entry.getBody());
		} else if (entry.getBody().startsWith("~[LOC J:'")) {
			setAttachmentMessageStyle(true, holder);
			handleLocationMessage(holder, entry);
		} else {
			setAttachmentMessageStyle(false, holder);

			// Special control messages show a fixed unsupported-operation string instead of their
			// body.
			if (SpecialMessage.isSpecialMessage(entry.getBody())) {
				holder.text.setText(R.string.messages_unsupported_operation);
			} else {
				// The HTML is built once per MessageItem and then reused. The image getter
				// resolves emoticon images, and LinkMovementMethod makes links in the body
				// clickable.
				holder.text.setText(Html.fromHtml(messageItem.getMessageBodyFormattedAsHtml(), mEmotIconsImageGetter,
						null));
				holder.text.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		// These run for every branch, so a recycled row never keeps another message's status,
		// spinner or delivered mark.
		setMessageState(holder, entry);
		setSendingInProgress(holder, entry);
		setDelivered(holder, entry.isDelivered());
	}

	private void handleLocationMessage(ViewHolder holder, final com.jalvatra.messages.Message entry) {
		// The body is parsed only when the button is clicked, so malformed location JSON surfaces
		// as a toast at that point rather than while binding.
		holder.attachment.setImageResource(R.drawable.att_conv_map);
		holder.show.setVisibility(View.VISIBLE);
		holder.show.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			public void onClick(View v) {
				try {
					String body = entry.getBody();
					Object[] mapData = GeolocationManager.parseLocationMessage(body);
					// parseLocationMessage returns the markers at index 0 and the zoom at index 1.
					// The zoom is read through toString, so any numeric or string value parses.
					LinkedList<VippieMark> markers = (LinkedList<VippieMark>) mapData[0];
					float zoomLevel = Float.parseFloat(mapData[1].toString());

					Intent intent = new Intent(mContext, MapActivity.class);

					intent.putExtra(MapActivity.INTENT_MARKERS_RECEIVED, markers);
					intent.putExtra(MapActivity.INTENT_RECEIVED_ZOOM, zoomLevel);
					mContext.startActivity(intent);
				} catch (JSONException e) {
					Log.e("Catched Error when parsing Location JSON", e);
					Toast.makeText(mContext, mContext.getString(R.string.location_error_while_parsing_data),
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	private void setSendingInProgress(ViewHolder holder, com.jalvatra.messages.Message entry) {
		// The indicator shows only for outgoing (direction 1) messages that the repository still
		// waits to confirm. stop() accompanies GONE so the indicator of a hidden row is stopped.
		if (entry.getDirection() == 1
				&& VippieApplication.getMessagesRepository().isWaitingForConfirmation(entry)) {
			holder.sending.setVisibility(View.VISIBLE);
			holder.sending.start();
		} else {
			holder.sending.setVisibility(View.GONE);
			holder.sending.stop();
		}
	}

	private void setAttachmentView(ViewHolder holder, int state) {
		switch (state) {
		case ATTACHMENT_STATE_DOWNLOAD:
			holder.download.setVisibility(View.VISIBLE);
			holder.show.setVisibility(View.GONE);
			break;

		case ATTACHMENT_STATE_DOWNLOADED:
			holder.download.setVisibility(View.GONE);
			holder.show.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * true hides the text and shows the attachment image with a system warning placeholder. false
	 * shows the text only. Both hide the progress, download and show controls, so handlers must
	 * show what they need after this call.
	 */
	private void setAttachmentMessageStyle(boolean state, ViewHolder holder) {
		if (state) {
			holder.text.setVisibility(View.GONE);
			holder.attachment.setVisibility(View.VISIBLE);
			holder.attachment.setImageResource(android.R.drawable.stat_sys_warning);
			holder.progress.setVisibility(View.GONE);
			holder.download.setVisibility(View.GONE);
			holder.show.setVisibility(View.GONE);
		} else {
			holder.text.setVisibility(View.VISIBLE);
			holder.attachment.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);
			holder.download.setVisibility(View.GONE);
			holder.show.setVisibility(View.GONE);
		}
	}

	private void setDelivered(ViewHolder holder, boolean isDelivered) {
		if (isDelivered) {
			holder.delivered.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the mark's space, so the row does not shift when
			// delivery arrives.
			holder.delivered.setVisibility(View.INVISIBLE);
		}
	}

	private void handleAttachmentMessage(ViewHolder holder, com.jalvatra.messages.Message entry) {
		boolean outgoing = true;
		// The local name is the attachment id followed by the extension taken from the body. For
		// example, id 42 gives "42" plus that extension. The same name is used for the file, its
		// thumb_ copy and downloads.
		Long attId = AttachmentManager.getAttMessageId(entry.getBody());
		final String filename = attId + AttachmentManager.getAttMessageExtension(entry.getBody());

		// Only direction 1 counts as outgoing; only incoming rows get a download button.
		if (entry.getDirection() != 1) {
			outgoing = false;
		}
		// Progress is read before the type handlers run, and handleProgress runs after them, so
		// the bar's visibility is decided last.
		final Integer progress = VippieApplication.getSipManager().getAttachmentManager().getFileProgress(attId);

		// attachment type: 0 image, 1 video, 2 audio
		switch (entry.getAttachmentType()) {
		case 0:
			handleImageAttachment(holder, entry, filename, outgoing);
			break;
		case 1:
			handleVideoAttachment(holder, entry, filename, outgoing);
			break;
		case 2:
			handleAudioAttachment(holder, entry, filename, outgoing);
			break;
		default:
			break;
		}
		// A value equal to ATTACHMENT_NONE hides the bar; any other value is set as the progress
		// and the bar is shown.
		handleProgress(holder, progress.intValue());
	}

	private void handleVideoAttachment(ViewHolder holder, final com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
		holder.attachment.setImageResource(R.drawable.att_conv_movie);

		File file = new File(ATTACHMENTS_PATH, filename);
		final String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
		final String ext = AttachmentManager.getAttMessageExtension(entry.getBody());

		// If the local file exists, the show button appears whatever the direction. A missing
		// incoming file gets a download button. A missing outgoing file gets neither, because both
		// stay hidden from the style reset.
		if (file.exists()) {
			setupShowButton(holder, filename, 1);
		} else if (!outgoing) {
			setupDownloadButton(holder, filename, 1, id, ext);
		}
	}

	private void handleAudioAttachment(ViewHolder holder, final com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
		holder.attachment.setImageResource(R.drawable.att_conv_music);
		File file = new File(ATTACHMENTS_PATH, filename);
		final String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
		final String ext = AttachmentManager.getAttMessageExtension(entry.getBody());

		if (file.exists()) {
			setupShowButton(holder, filename, 2);
		} else if (!outgoing) {
			setupDownloadButton(holder, filename, 2, id, ext);
		}
	}

	private void handleImageAttachment(final ViewHolder holder, final com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
		holder.attachment.setImageResource(R.drawable.att_conv_image);
		// The thumbnail replaces the generic image icon whenever it decodes.
		setupImageAttachmentThumbnail(holder, entry, filename, outgoing);

		File file = new File(ATTACHMENTS_PATH, filename);
		final String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
		final String ext = AttachmentManager.getAttMessageExtension(entry.getBody());

		if (file.exists()) {
			setupShowButton(holder, filename, 0);
		} else if (!outgoing) {
			setupDownloadButton(holder, filename, 0, id, ext);
		}
	}

	private void setupDownloadButton(ViewHolder holder, final String filename, final int type, final String id,
			final String ext) {
		setAttachmentView(holder, ATTACHMENT_STATE_DOWNLOAD);
		holder.download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleAttachmentDownload(filename, type, id, ext);
			}
		});
	}

	/**
	 * Each array matches its loader's doInBackground order. A full image is requested with "0","0"
	 * as width and height, whereas thumbnails use "50","50". Protected so subclasses may override.
	 */
	protected void handleAttachmentDownload(final String filename,final int type,final String id,final String ext) {
		switch (type) {
		case 0:
			new AfterGetImageAttachemntLoader().execute(new String[] { id, "0", "0", filename, ext });
			break;
		case 1:
			new AfterVideoFileAttachemntLoader().execute(new String[] { id, ext, filename });
			break;
		case 2:
			new AfterAudioFileAttachemntLoader().execute(new String[] { id, ext, filename });
			break;
		}
	}

	private void setupShowButton(ViewHolder holder, final String filename, final int type) {
		setAttachmentView(holder, ATTACHMENT_STATE_DOWNLOADED);
		holder.show.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleAttachmentShow(filename, type);
			}
		});
	}

	/**
	 * Type codes are 0 image, 1 video and 2 audio, the same as the attachment type switched on in
	 * handleAttachmentMessage.
	 */
	protected void handleAttachmentShow(String filename, int type) {
		switch (type) {
		case 0:
			openImageAttachment(filename);
			break;
		case 1:
			playVideoAttachment(filename);
			break;
		case 2:
			playAudioAttachment(filename);
			break;
		}
	}

	/**
	 * Outgoing images decode the sent file itself at inSampleSize 4, so 1600x1200 becomes 400x300.
	 * Incoming images read the pre-fetched thumb_ file at full size.
	 */
	private void setupImageAttachmentThumbnail(ViewHolder holder, com.jalvatra.messages.Message entry, String filename, boolean outgoing) {
		Bitmap av = null;
		InputStream stream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		String path;
		if (outgoing) {
			options.inSampleSize = 4; // *1/4
			path = ATTACHMENTS_PATH + filename;
		} else {
			path = ATTACHMENTS_PATH+ "thumb_" + filename;
		}
		// Returns null when the file is absent, so decoding is skipped and av stays null.
		stream = readStreamFromPath(stream, path);
		if (stream != null) {
			av = BitmapFactory.decodeStream(stream, null, options);
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("MessagesListAdapter: error closing file " + path, e);
			}
		}
		if (av != null) {
			holder.attachment.setImageBitmap(av);
		} else {
			// For an incoming image with no thumbnail, a 50x50 copy is fetched in the background
			// under the thumb_ name. Its onPostExecute redraws, and the next bind finds the file.
			// Outgoing rows keep the generic icon.
			if (!outgoing) {
				String id = String.valueOf(AttachmentManager.getAttMessageId(entry.getBody()));
				String ext = AttachmentManager.getAttMessageExtension(entry.getBody());
				new AfterGetImageAttachemntLoader().execute(new String[] { id, "50", "50", "thumb_" + filename, ext });
			}
		}
	}

	/**
	 * Logs and returns the passed-in value, null from the caller, when the file cannot be opened.
	 * The caller closes a returned stream.
	 */
	private InputStream readStreamFromPath(InputStream stream, String path) {
		try {
			stream = new BufferedInputStream(new FileInputStream(path));
		} catch (FileNotFoundException e) {
			Log.e("MessagesListAdapter: error creating stream from file", e);
		}
		return stream;
	}

	/**
	 * Reads the progress by the attachment id parsed from the body, then applies the same
	 * show-or-hide rule as the int overload.
	 */
	private void handleProgress(ViewHolder holder, com.jalvatra.messages.Message entry) {
		final Integer progress = VippieApplication.getSipManager().getAttachmentManager()
				.getFileProgress(AttachmentManager.getAttMessageId(entry.getBody()));

		Log.d("Get progres on messags list redraw: " + progress + "file id: "
				+ AttachmentManager.getAttMessageId(entry.getBody()));
		if (progress != AttachmentManager.ATTACHMENT_NONE) {
			holder.progress.setProgress(progress);
			setProgressBarState(true, holder);
		} else {
			setProgressBarState(false, holder);
		}
	}

	private void handleProgress(ViewHolder holder, int progress) {
		if (progress != AttachmentManager.ATTACHMENT_NONE.intValue()) {
			holder.progress.setProgress(progress);
			setProgressBarState(true, holder);
		} else {
			setProgressBarState(false, holder);
		}
	}

	private void setProgressBarState(boolean state, ViewHolder holder) {
		if (state) {
			holder.progress.setVisibility(View.VISIBLE);
		} else {
			holder.progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Direction 0 shows the sender's avatar and direction 1 shows the own avatar. Other
	 * directions, or a layout without an icon view, leave the icon untouched.
	 */
	private void setIcon(ImageView icon, com.jalvatra.messages.Message entry) {
		if (icon != null) {
			final int dir = entry.getDirection();
			Settings settings = VippieApplication.getSettings();
			switch (dir) {
			case 0:
				setIconForIncoming(settings.getUserName(), icon, entry, settings);
				break;
			case 1:
				setIconForOutgoing(settings.getUserName(), icon, settings);
				break;
			}
		}
	}

	/**
	 * Lookup order is: the cache by login; then the avatars-directory thumbnail when the avatars
	 * manager returns a name other than the literal string "null"; then the native address book by
	 * address. Only a decoded thumbnail is cached under the login.
	 */
	private void setIconForIncoming(String userName, ImageView icon, com.jalvatra.messages.Message entry, Settings settings) {
		String login = entry.getLogin();
		if (!StringUtils.isNullOrEmpty(login) && cachedBitmap.containsKey(login)) {
			icon.setImageBitmap(cachedBitmap.get(login));
			Log.d("bitmap cache get from cache, login: " + login);
		} else if (!"null".equals(VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(login))) {
			String iconPath = "/sdcard/Vippie/avatars/"
					+ login + "_thumbnail.jpg";
			Bitmap userAvatar = chceckIcon(iconPath, icon);
			if (userAvatar != null) {
				cachedBitmap.put(login, userAvatar);
				Log.d("bitmap cache saved to cache, login: " + login);
				icon.setImageBitmap(userAvatar);
			} else
				setAvatarFromNativeBook(icon, entry);
		} else
			setAvatarFromNativeBook(icon, entry);
	}

	private void setIconForOutgoing(String userName, ImageView icon,
Settings settings) {
		// The own avatar comes from the cache by user name, then from the avatar file for that
		// name when the profile setting is non-empty, else the default. Only a decoded file is
		// cached, so a missing file is looked up again on each bind.
		if (!StringUtils.isNullOrEmpty(userName) && cachedBitmap.containsKey(userName)) {
			icon.setImageBitmap(cachedBitmap.get(userName));
		} else if (!settings.getMyProfileAlc().equals("")) {
			String iconPath = "/sdcard/Vippie/avatars/"
					+ userName + "av.jpg";
			Bitmap userAvatar = chceckIcon(iconPath, icon);
			if (userAvatar != null) {
				cachedBitmap.put(userName, userAvatar);
				Log.d("bitmap cache saved to cache, login: " + userName);
				icon.setImageBitmap(userAvatar);
			} else {
				Log.d("bitmap cache get from cache for default");
				icon.setImageBitmap(cachedBitmap.get(DEFAULT_AVATAR));
			}
		} else {
			Log.d("bitmap cache get from cache for default");
			icon.setImageBitmap(cachedBitmap.get(DEFAULT_AVATAR));
		}
	}

	private void setAvatarFromNativeBook(ImageView icon, com.jalvatra.messages.Message entry) {
		// This lookup is keyed by address. A contact photo is cached only when getContactPhoto
		// returns a bitmap; the default avatar is not cached under the address, so failed lookups
		// repeat on every bind.
		if (cachedBitmap.containsKey(entry.getAddress())) {
			Log.d("bitmap cache get from cache for: " + entry.getAddress());
			icon.setImageBitmap(cachedBitmap.get(entry.getAddress()));
		} else {
			Contact contact = VippieApplication.getContactsRepository().fetch(entry.getAddress(),true);
			if (contact != null) {
				Bitmap avatar = VippieApplication.getContactsRepository().getContactPhoto(contact,
						mRegularContactImageReadyCallback);

				if (avatar != null) {
					cachedBitmap.put(entry.getAddress(), avatar);
					icon.setImageBitmap(avatar);
					Log.d("bitmap cache saved to cache, login: " + entry.getAddress());
				} else {
					Log.d("bitmap cache get from cache for default");
					icon.setImageBitmap(cachedBitmap.get(DEFAULT_AVATAR));
				}
			} else {
				Log.d("bitmap cache get from cache for default");
				icon.setImageBitmap(cachedBitmap.get(DEFAULT_AVATAR));
			}
		}
	}

	/**
	 * Returns the decoded bitmap, or null when the file cannot be opened, read or decoded. An
	 * IOException, including a missing file, is logged.
	 */
	private Bitmap chceckIcon(String path, ImageView icon) {
		if (path != null) {
			try {
				InputStream stream = new BufferedInputStream(new FileInputStream(path));
				Bitmap av = null;
				if (stream != null) {
					av = BitmapFactory.decodeStream(stream);
					stream.close();
				}
				if (av != null) {
					return av;
				}
			} catch (IOException e) {
				Log.e("MessagesListAdapter: error reading file from path: " + path, e);
			}
		}
		return null;
	}

	/**
	 * Returns -1 when the presence is unknown: an incoming message without an XMPP contact, an
	 * outgoing message while not registered, or any other direction.
	 */
	private int getXmppPresence(com.jalvatra.messages.Message entry) {
		int i = -1;
		IXmppManager mgr = VippieApplication.getXmppManager();
		switch (entry.getDirection()) {
		case 0:
			IXmppContactsRepository repo = mgr.getContactsRepository();
			XmppContact contact = repo.getContact(entry.getAddress());
			if (contact != null)
				i = repo.getPresence(contact).getPresence();
			break;
		case 1:
			XmppAccount account = mgr.getAccount();
			if (mgr.isRegistered())
				i = account.getPresence();
			break;
		default:
			break;
		}
		return i;
	}

	/**
	 * Builds the sender label. Incoming type 1 uses the raw address. Other incoming messages use
	 * mContact's display name when it has an id other than -1 and a display name, else the contact
	 * fetched by address. Outgoing messages show the "me" string, and other directions give null.
	 */
	private String getAddress(com.jalvatra.messages.Message entry) {
		String xmppContactName;
		switch (entry.getDirection()) {
		case 0:
			if (entry.getType() == 1) {
				xmppContactName = getXmppContactName(entry.getAddress());
			} else {
				Log.d("Messages list adapter, mContact: " + mContact + ","
						+ VippieApplication.getContactsRepository().fetch(entry.getAddress(),true));
				if (mContact.getId() != -1 && mContact.getDisplayName() != null) {
					xmppContactName = VippieApplication.getDisplayName(mContact, entry.getAddress());
				} else {
					xmppContactName = VippieApplication.getDisplayName(VippieApplication.getContactsRepository().fetch(entry.getAddress(),true), entry
							.getAddress());
				}
			}
			break;
		case 1:
			xmppContactName = mContext.getString(R.string.messages_me);
			break;
		default:
			xmppContactName = null;
		}
		return xmppContactName;
	}

	private String getXmppContactName(String address) {
		return address;
	}

	/**
	 * Outgoing unsent messages show a blank while confirmation is awaited, otherwise a sending
	 * error. Incoming or sent messages show the formatted date.
	 */
	public void setMessageState(ViewHolder holder, com.jalvatra.messages.Message entry) {
		String message = "";
		if (holder.date != null) {
			if ((entry.getDirection() != 0) && !entry.isSent()) {

				if (VippieApplication.getMessagesRepository().isWaitingForConfirmation(entry)) {
					message = "";
				} else {
					message = getMessageSendingError(entry);
				}

			} else {
				message = getMessageDate(entry);
			}
			holder.date.setText(message);
		}
	}

	/**
	 * Only type 0 has an error text; other types return "", so no error is shown for them.
	 */
	private String getMessageSendingError(com.jalvatra.messages.Message entry) {
		final String message;

		switch (entry.getType()) {
		case 0:
			message = mContext.getResources().getString(R.string.send_error);
			break;
		default:
			message = "";
		}

		return message;
	}

	private String getMessageDate(com.jalvatra.messages.Message entry) {
		final Date date = entry.getDate();

		return DateAndTimeFormater.formatDateAsDateAndTime(mContext, date);
	}

	/**
	 * Must run on the main thread, where getView reads mMessages. Copying into a new list keeps
	 * later changes to the caller's vector out of the adapter. The method does not notify the list
	 * itself. Fresh MessageItems start without cached HTML.
	 */
	public void setEntries(Vector<com.jalvatra.messages.Message> messages) {
		throwIfNotMainThread();

		mMessages = new Vector<MessageItem>(messages.size());
		for (com.jalvatra.messages.Message msg : messages) {
			mMessages.add(new MessageItem(msg));
		}
	}

	public void setContact(Contact contact) {
		mContact = contact;
	}

	/**
	 * Replaces the first entry with the same id by a new item, which drops its cached HTML so an
	 * edited body is reformatted. Unknown ids and a null list are ignored, and no redraw is
	 * triggered here.
	 */
	public void updateEntry(com.jalvatra.messages.Message entry) {
		throwIfNotMainThread();
		if (mMessages != null) {
			for (int i = 0; i < mMessages.size(); ++i) {
				MessageItem it = mMessages.get(i);

				if (it.getMessage().getId() == entry.getId()) {
					mMessages.set(i, new MessageItem(entry));
					return;
				}
			}
		}
	}

	private void throwIfNotMainThread() {
		// Compares the main looper's thread with the calling thread and throws
		// IllegalStateException on a mismatch.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalStateException("Access from non-main thread!");
		}
	}

	private void playAudioAttachment(final String filename) {
		Intent intentToPlayAudio = new Intent(Intent.ACTION_VIEW);
		Uri content = Uri.parse("file://" + ATTACHMENTS_PATH + filename);

		Log.d("MessagesList: open audio" + content);
		intentToPlayAudio.setDataAndType(content, "audio/*");
		mContext.startActivity(intentToPlayAudio);
	}

	private void openImageAttachment(final String filename) {
		// An empty name does nothing. Images open in ImageViewer, which receives the URI as a
		// string.
		if (!StringUtils.isNullOrEmpty(filename)) {
			String path = "file://" + ATTACHMENTS_PATH + filename;
			Uri content = Uri.parse(path);
			Log.d("MessagesList: open image" + content);
			showImageInCustomView(content);
		}
	}

	private void showImageInCustomView(Uri content) {
		Intent intentToShowImage = new Intent(mContext, ImageViewer.class);
		ImageViewer.addExtraUriToIntent(intentToShowImage, content.toString());
		mContext.startActivity(intentToShowImage);
	}

	@SuppressWarnings("unused")
	private void showImageInStandardView(Uri content) {
		Intent intentToShowImage = new Intent(Intent.ACTION_VIEW);
		intentToShowImage.setDataAndType(content, "image/*");
		mContext.startActivity(intentToShowImage);
	}

	private void playVideoAttachment(final String filename) {
		Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
		Uri content = Uri.parse("file://" + ATTACHMENTS_PATH + filename);

		Log.d("MessagesList: open video" + content);
		intentToPlayVideo.setDataAndType(content, "video/*");
		mContext.startActivity(intentToPlayVideo);
	}

	/**
	 * Pairs a message with its lazily built HTML body: the first getMessageBodyFormattedAsHtml
	 * call unescapes and formats the body, and later calls return the cached string.
	 */
	public static class MessageItem {
		private com.jalvatra.messages.Message mMessage;
		private String mHtmlBody;

		public MessageItem(com.jalvatra.messages.Message msg) {
			mMessage = msg;
		}

		public com.jalvatra.messages.Message getMessage() {
			return mMessage;
		}

		public String getMessageBodyFormattedAsHtml() {
			if (mHtmlBody == null) {
				String body = MessageBodyEscapingHelper.unescape(mMessage.getBody());
				mHtmlBody = MessageHtmlFormater.formatAsHtml(body);
			}

			return mHtmlBody;
		}
	}

	/**
	 * Handed to getContactPhoto in setAvatarFromNativeBook. After destroy sets the flag,
	 * onImageReady returns at once.
	 */
	private class RegularContactImageReadyCallback implements
			IImageRepository.IImageRepositoryCallback<Contact> {
		private boolean mDestroyed;

		public void onImageReady(Contact contact, Bitmap bitmap) {
			if (mDestroyed || bitmap == null) {
				return;
			}
		}

		public void destroy() {
			mDestroyed = true;
		}
	}

	/**
	 * doInBackground runs on a worker thread and waits for getFile with the user name, id and
	 * extension, then returns the filename. onPostExecute runs on the main thread and redraws only
	 * if the file now exists, which switches the row from the download to the show button.
	 */
	private class AfterAudioFileAttachemntLoader extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) { // id, ext, filename
			VippieApplication.getSipManager().getAttachmentManager()
					.getFile(VippieApplication.getSettings().getUserName(), Long.parseLong(params[0]), params[1]);
			return params[2];
		}

		@Override
		protected void onPostExecute(String filename) {
			super.onPostExecute(null);
			File file = new File(ATTACHMENTS_PATH, filename);
			if (file.exists()) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same flow as the audio loader, for video downloads.
	 */
	private class AfterVideoFileAttachemntLoader extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) { // id, ext, filename
			VippieApplication.getSipManager().getAttachmentManager()
					.getFile(VippieApplication.getSettings().getUserName(), Long.parseLong(params[0]), params[1]);
			return params[2];
		}

		@Override
		protected void onPostExecute(String filename) {
			super.onPostExecute(null);
			File file = new File(ATTACHMENTS_PATH + filename);
			if (file.exists()) {
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * A non-empty getFileImage response is replaced by the target filename. A null or empty
	 * response flows through to onPostExecute, which logs instead of redrawing.
	 */
	private class AfterGetImageAttachemntLoader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) { // id, width, height,
															// filename, ext
			String response = VippieApplication
					.getSipManager()
					.getAttachmentManager()
					.getFileImage(VippieApplication.getSettings().getUserName(), Long.parseLong(params[0]),
							Integer.parseInt(params[1]), Integer.parseInt(params[2]), params[4]);

			if (!StringUtils.isNullOrEmpty(response)) {
				response = params[3];
			}
			return response;
		}

		@Override
		protected void onPostExecute(String filename) {
			super.onPostExecute(null);
			if (!StringUtils.isNullOrEmpty(filename)) {
				File file = new File(ATTACHMENTS_PATH + filename);
				if (file.exists()) {
					notifyDataSetChanged();
				}
			} else {
				Log.e("Image downloading error sth");
			}
		}
	}

	/**
	 * The show and download fields hold ImageButtons through their ImageView type. Any field stays
	 * null when the row's layout lacks that view.
	 */
	private static class ViewHolder {
		public TextView address;
		public TextView text;
		public TextView date;
		public ImageView attachment;
		public ProgressBar progress;
		public ImageView delivered;
		public ImageView icon;
		public ImageView show;
		public ImageView download;
		public SendingIndicator sending;
	}

	@Override
	public void onProgressChanged(Long id, int progress) {
		Message msg = mHandler.obtainMessage(REFRESH);
		mHandler.sendMessage(msg);
	}

	/**
	 * Handler() without a Looper binds to the thread that constructs the adapter, which must have
	 * a Looper. When the adapter is built on the main thread, REFRESH lands there and
	 * notifyDataSetChanged runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH:
				notifyDataSetChanged();
				break;
			}
		}
	};
}
