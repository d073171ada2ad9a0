/*
 * Base of the pop-up bodies: every constructor fills the view with the subclass's layout,
 * subclasses read the push intent in setNotificationContentFromIntent, and setAvatar fills an
 * image from the contacts repository.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.IImageRepository;
import com.jalvatra.contacts.Contact;

/**
 * Body of the push pop-up for one kind of notification. The constructor inflates
 * getNotificationLayout() into this view, so subclasses find their children in onFinishInflate.
 */
public abstract class PushNotificationContent extends LinearLayout {

	public PushNotificationContent(Context context) {
		super(context);
		// getNotificationLayout runs inside the base constructor, before the subclass's own fields
		// are initialised, so it must return a constant and use no instance state.
		LayoutInflater.from(context).inflate(getNotificationLayout(), this);
	}

	public PushNotificationContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(getNotificationLayout(), this);
	}

	public PushNotificationContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(getNotificationLayout(), this);
	}

	public abstract void setNotificationContentFromIntent(Intent intent);

	protected abstract int getNotificationLayout();

	/**
	 * The photo or avatar of the contact with that number, else the default contact icon.
	 */
	protected void setAvatar(final ImageView avatar, String displayNameOrNumber) {
		// The default icon goes in first, so the view never keeps an old photo while the new one
		// loads or when no contact matches.
		avatar.setImageResource(R.drawable.ic_list_contact);
		Contact contact = displayNameOrNumber != null ? VippieApplication.getContactsRepository().fetch(displayNameOrNumber, true) : null;
		if (contact != null) {
			Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(contact, new IImageRepository.IImageRepositoryCallback<Contact>() {
				@Override
				public void onImageReady(Contact key, final Bitmap image) {
					// The bitmap is set through avatar.post, so it lands on the view's own thread
					// whatever thread the callback runs on; a null image keeps the current icon.
					if (image != null) {
						avatar.post(new Runnable() {
							@Override
							public void run() {
								avatar.setImageBitmap(image);
							}
						});
					}
				}
			});
			// A bitmap returned at once is shown now; otherwise the callback above sets it when
			// ready.
			if (bitmap != null) {
				avatar.setImageBitmap(bitmap);
			}
		}
	}
}
