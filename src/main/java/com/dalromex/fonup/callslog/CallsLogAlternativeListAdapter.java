/*
 * Abstract list adapter that turns calls log entries into rows showing duration, day, time, an
 * icon and a remove button. getView inflates a row only when no recycled view is offered, and
 * caches its child views in a ViewHolder kept in the view tag. Texts and icon come from the
 * inherited helper methods. Subclasses supply the remove listener, and changeRemoveBtnVisibility
 * flips a flag that getView reads, so the change shows only as rows are bound again. Clicks on the
 * item button are ignored.
 */
package com.dalromex.fonup.callslog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.jalvatra.callslog.CallsLogEntry;

public abstract class CallsLogAlternativeListAdapter extends CallsLogListAdapter{
	private boolean removeBtnVisible = false;

	public CallsLogAlternativeListAdapter(Context context) {
		super(context, false, false);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		CallsLogEntry entry = mEntries[position];

		// A recycled row already carries its holder in the tag, so findViewById runs once per row
		// view, not once per bind.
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
		holder.numberOrDuration.setTextColor(getDurationColor(entry, view));
		holder.numberOrDuration.setText(getDuration(entry));
		holder.date_day.setText(getDateDay(entry));
		holder.date_time.setText(getDateTime(entry));
		// The listener is set on every bind because a recycled row may now show a different entry.
		holder.remove_btn.setOnClickListener(onRemoveButtonClicked(entry));
		holder.remove_btn.setVisibility(removeBtnVisible ? View.VISIBLE : View.GONE);
		holder.icon.setImageResource(getItemIcon(entry));

		return view;
	}
	
	@Override
	public void onItemButtonClick(CallsLogEntry entry) {
	}	
	
	public abstract View.OnClickListener onRemoveButtonClicked(final CallsLogEntry entry);
	
	public void changeRemoveBtnVisibility()
	{
		removeBtnVisible = !removeBtnVisible;
	}
	
	private int getDurationColor(CallsLogEntry entry, View view) {
		int color = 0;
		// Type 2 gets the call_log_incoming colour; every other type, 0 included, falls to the
		// outgoing colour.
		switch (entry.getType()) {
		case 2:
			color = view.getResources().getColor(R.color.call_log_incoming);
			break;
		default:
			color = view.getResources().getColor(R.color.call_log_outgoing);
		}
		return color;
	}

}
