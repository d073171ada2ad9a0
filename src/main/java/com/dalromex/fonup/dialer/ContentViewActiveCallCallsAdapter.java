/*
 * List adapter over the calls array given by setEntries, with one row per call. Each row shows
 * either the conference image and label, or the caller's display name and an avatar loaded through
 * ContactAvatarRetriever. Rows other than the active call are drawn half-transparent.
 */
package com.dalromex.fonup.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.ContactAvatarRetriever;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;

/**
 * Calls of the calling screen's top list: avatar and name, the active call fully opaque.
 */
class ContentViewActiveCallCallsAdapter extends BaseAdapter {

	private static final float INACTIVE_CALL_ALPHA = 0.5f;

	private Context mContext;
	private ContactAvatarRetriever mAvatarRetriever;
	private Activity mActivity;
	private Handler mHandler;
	/**
	 * Starts empty, so getCount is 0 before setEntries is called. setEntries only swaps the array
	 * reference and does not notify the list, so callers must call notifyDataSetChanged
	 * themselves.
	 */
	private ISipCall[] mCalls = new ISipCall[0];
	private ISipCall mActiveCall;

	public ContentViewActiveCallCallsAdapter(Context context, ISipCallsManager callsManager, ISipAudioManager audioManager, ContactAvatarRetriever avatarRetriever, Activity activity, Handler handler) {
		mContext = context;
		mAvatarRetriever = avatarRetriever;
		mActivity = activity;
		mHandler = handler;
	}

	public void setEntries(ISipCall[] calls, ISipCall activeCall) {
		mCalls = calls;
		mActiveCall = activeCall;
	}

	@Override
	public int getCount() {
		return mCalls.length;
	}

	@Override
	public Object getItem(int position) {
		return mCalls[position];
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id does not stay with its call when the array
		// order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.calling_calls_list_row, parent, false);
		}
		ISipCall call = mCalls[position];
		final ImageView avatar = (ImageView) row.findViewById(R.id.calling_calls_row_avatar);
		TextView name = (TextView) row.findViewById(R.id.calling_calls_row_name);
		// The row is compared with equals, so a null mActiveCall leaves every row at half opacity.
		row.setAlpha(call.equals(mActiveCall) ? 1f : INACTIVE_CALL_ALPHA);
		if (call.isConferenceCall()) {
			name.setText(R.string.call_state_conference);
			avatar.setImageResource(R.drawable.calling_conference_image);
		} else {
			final String uri = call.getUri().getDisplayName();
			// A null display name leaves the name field empty.
			name.setText(uri != null ? VippieApplication.getDisplayName(uri) : null);
			avatar.setTag(uri);
			// A recycled row may show another call by the time the avatar is loaded.
			mAvatarRetriever.loadAvatar(uri, new ContactAvatarRetriever.IUriValidator() {
				@Override
				public boolean isUriValid(String loadedUri) {
					// The loaded avatar is accepted only while the view's tag still equals the uri
					// captured for this row. A null uri never matches, so no avatar is set for
					// that row.
					return uri != null && uri.equals(avatar.getTag());
				}
			}, avatar, mActivity, mHandler);
		}
		return row;
	}
}
