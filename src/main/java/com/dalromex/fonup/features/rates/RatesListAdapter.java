/*
 * List adapter that fills one row per RateEntry with its country and rate, reusing recycled rows.
 */
package com.dalromex.fonup.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalromex.fonup.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per rate: country label and rate text.
 */
public class RatesListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<RateEntry> mEntries = new ArrayList<RateEntry>();

	public RatesListAdapter(Context context)
	{
		mContext = context;
	}

	public void setEntries(List<RateEntry> entries)
	{
		// The given list is used as is, and the view picks it up only when the caller notifies the
		// adapter.
		mEntries = entries;
	}

	@Override
	public int getCount()
	{
		return mEntries.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A recycled row already has the right layout, so only its two texts are reset.
		if (row == null)
		{
			row = LayoutInflater.from(mContext).inflate(R.layout.rates_list_row, parent, false);
		}
		RateEntry entry = mEntries.get(position);
		((TextView) row.findViewById(R.id.rates_row_country)).setText(entry.getCountry());
		((TextView) row.findViewById(R.id.rates_row_rate)).setText(entry.getRate());
		return row;
	}
}
