/*
 * Feeds a country spinner from one string-array resource: count, item and id come straight from
 * the array position, getView leaves the closed look to a subclass, and getDropDownView draws each
 * open row with its label and a flag built from the row's ISO code. prepareCountryName and
 * updateFlag give subclasses the same parsing of a row.
 */
package com.dalromex.fonup.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalromex.fonup.R;

/**
 * Country spinner rows from R.array.countries, each like "Poland (+48) [PL]": name, calling code,
 * ISO code. Subclasses draw the closed spinner; the open list shows the whole row with its flag.
 */
public abstract class CountryAdapter extends BaseAdapter {

	private static final String COUNTRY_NAME_END = " (";

	protected Context mContext;
	protected String[] mEntries;

	public CountryAdapter(Context context) {
		mContext = context;
		mEntries = context.getResources().getStringArray(R.array.countries);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	protected abstract View getSpinnerView(int position, View convertView, ViewGroup parent);

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their views and only get new text and a new flag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_dropdown_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.label)).setText(mEntries[position]);
		updateFlag(convertView, mEntries[position]);
		return convertView;
	}

	/**
	 * "Poland (+48) [PL]" gives "Poland".
	 */
	protected String prepareCountryName(String entry) {
		int end = entry.indexOf(COUNTRY_NAME_END);
		return end > -1 ? entry.substring(0, end) : entry;
	}

	/**
	 * Shows the flag of the row's ISO code as its two regional indicator symbols in the row's
	 * "flag" view, if the row layout has one.
	 */
	protected void updateFlag(View view, String entry) {
		TextView flag = (TextView) view.findViewById(R.id.flag);
		if (flag != null) {
			// The ISO code is the text between the first "[" and the first "]", "PL" in "Poland
			// (+48) [PL]".
			String iso = entry.substring(entry.indexOf('[') + 1, entry.indexOf(']'));
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < iso.length(); i++) {
				// Each letter maps to its regional indicator by its offset from 'A': "PL" gives
				// 0x1F1E6+15 and 0x1F1E6+11, which together render as the flag.
				text.appendCodePoint(0x1F1E6 + iso.charAt(i) - 'A');
			}
			flag.setText(text);
		}
	}
}
