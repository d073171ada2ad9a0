/*
 * Fetches a contact by uri on a new thread, asks the repository for its photo and posts the result
 * to the caller's handler. There the view is changed only if destroy has not been called and the
 * activity is not finishing. Call destroy when the screen goes away so late results are dropped.
 */
package com.dalromex.fonup.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.IImageRepository;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

/**
 * Loads a caller's photo (avatar first, then the contact photo) off the UI thread and sets it, or
 * the default picture when there is none, on the view only while the validator still accepts the
 * uri. Results go back through handler.post only, because the handler given by the calling screen
 * treats its own messages as view commands.
 */
public class ContactAvatarRetriever {
	/**
	 * Written by destroy and read in runnables run on the handler's thread; volatile makes the
	 * write visible across threads.
	 */
	private volatile boolean mDestroyed;

	public interface IUriValidator {
		boolean isUriValid(String uri);
	}

	public void loadAvatar(final String uri, final IUriValidator validator, final ImageView view, final Activity activity, final Handler handler) {
		final IImageRepository.IImageRepositoryCallback<Contact> callback = new IImageRepository.IImageRepositoryCallback<Contact>() {
			@Override
			public void onImageReady(Contact contact, final Bitmap bitmap) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDestroyed && !activity.isFinishing() && validator.isUriValid(uri)) {
							if (bitmap != null) {
								view.setImageBitmap(bitmap);
							} else {
								view.setImageResource(R.drawable.ic_list_contact);
							}
						}
					}
				});
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {
					Contact contact = VippieApplication.getContactsRepository().fetch(uri, true);
					Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(contact, callback);
					callback.onImageReady(contact, bitmap);
				} catch (Exception e) {
					// Any failure, including one inside the repository calls, ends the load with
					// only a log line, so the view keeps what it showed.
					Log.w("ContactAvatarRetriever: no avatar for " + uri + ": " + e);
				}
			}
		}.start();
	}

	public void destroy() {
		mDestroyed = true;
	}
}
