/*
 * Base adapter for calls log lists. It holds an array of entries and builds recycled rows with
 * name, date, time and type icon. The per-row button's action is left to subclasses through
 * onItemButtonClick.
 */
package com.dalromex.fonup.callslog;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;

/**
 * Adapter over calls log entries, with the parts of a row: duration "m:ss", day and time of the
 * call, and an icon for the call type.
 */
public abstract class CallsLogListAdapter extends BaseAdapter {
	/**
	 * Starts empty, and setEntries never stores null, so getCount is always safe.
	 */
	protected CallsLogEntry[] mEntries = new CallsLogEntry[0];
	protected final LayoutInflater mLayoutInflater;
	protected final Context mContext;

	private final boolean mItemButtonVisible;

	/**
	 * grouped: the entries stand for groups of calls (getIdsGroup), as getNumbers gives them;
	 * itemButtonVisible: each row offers the item button (onItemButtonClick).
	 */
	public CallsLogListAdapter(Context context, boolean grouped, boolean itemButtonVisible) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mItemButtonVisible = itemButtonVisible;
	}

	/**
	 * Row with the caller's name or number, day, time and type icon.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		final CallsLogEntry entry = mEntries[position];
		// A new row is inflated only when there is no recycled view; the holder cached in the tag
		// saves later lookups.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.contact_info_callslog_list_row, null);
			holder = new ViewHolder();
			holder.date_time = (TextView) view.findViewById(R.id.calllog_row_time);
			holder.numberOrDuration = (TextView) view.findViewById(R.id.calllog_row_duration);
			holder.date_day = (TextView) view.findViewById(R.id.calllog_row_day);
			holder.icon = (ImageView) view.findViewById(R.id.calllog_icon);
			holder.remove_btn = (ImageButton) view.findViewById(R.id.calllog_remove_ib);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.numberOrDuration.setText(getName(entry));
		holder.date_day.setText(getDateDay(entry));
		holder.date_time.setText(getDateTime(entry));
		holder.icon.setImageResource(getItemIcon(entry));
		holder.remove_btn.setVisibility(mItemButtonVisible ? View.VISIBLE : View.GONE);
		// The listener is set again on every bind, because a recycled row may now show another
		// entry.
		holder.remove_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemButtonClick(entry);
			}
		});
		return view;
	}

	/**
	 * The name of the caller's contact, else the number as dialled, else the SIP user.
	 */
	protected String getName(CallsLogEntry entry) {
		Contact contact = VippieApplication.getContactsRepository().fetch(entry.getNumber(), true);
		if (contact != null) {
			// With a contact, an empty contact name falls back to the number.
			return VippieApplication.getDisplayName(contact, entry.getNumber());
		}
		return StringUtils.isNullOrEmpty(entry.getDisplayname()) ? entry.getNumber() : entry.getDisplayname();
	}

	public void setEntries(CallsLogEntry[] entries) {
		// A null array becomes an empty one, which shows an empty list.
		mEntries = entries != null ? entries : new CallsLogEntry[0];
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mEntries.length;
	}

	@Override
	public Object getItem(int position) {
		return mEntries[position];
	}

	@Override
	public long getItemId(int position) {
		return mEntries[position].getId();
	}

	public abstract void onItemButtonClick(CallsLogEntry entry);

	protected String getDuration(CallsLogEntry entry) {
		int duration = entry.getDuration();
		// Whole minutes, then seconds padded to two digits: 125 s gives "2:05".
		return String.format("%d:%02d", Integer.valueOf(duration / 60), Integer.valueOf(duration % 60));
	}

	protected String getDateDay(CallsLogEntry entry) {
		// Entries without a date show an empty day and time.
		return entry.getDate() != null ? DateFormat.getDateFormat(mContext).format(entry.getDate()) : "";
	}

	protected String getDateTime(CallsLogEntry entry) {
		return entry.getDate() != null ? DateFormat.getTimeFormat(mContext).format(entry.getDate()) : "";
	}

	/**
	 * 0 incoming, 2 missed or rejected, 1 and 3 outgoing.
	 */
	protected int getItemIcon(CallsLogEntry entry) {
		switch (entry.getType()) {
		case 0:
			return android.R.drawable.sym_call_incoming;
		case 2:
			return android.R.drawable.sym_call_missed;
		// Type 3 and any unknown type also get the outgoing icon.
		default:
			return android.R.drawable.sym_call_outgoing;
		}
	}

	protected static class ViewHolder {
		public TextView date_time;
		public TextView numberOrDuration;
		public TextView date_day;
		public ImageView icon;
		public ImageButton remove_btn;
	}
}
