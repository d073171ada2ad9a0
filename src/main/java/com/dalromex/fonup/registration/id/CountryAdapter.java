package com.dalromex.fonup.registration.id;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.fonup.R;

/**
 * Country spinner for the ID screens; only the closed spinner's view is overridden, using the
 * login-by-ID layout.
 */
public class CountryAdapter extends com.dalromex.fonup.registration.CountryAdapter {

	public CountryAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getSpinnerView(int position, View convertView,
			ViewGroup parent) {

		// Inflates only when no recycled view is given. A recycled view still shows the previous
		// country, so the label and flag are reset below.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.registration_spinner_login_by_id, null);

		// Because of reuse convert view we have also reuse flag and set
		// image every time this method is called
		String entry = mEntries[position];
		TextView label = (TextView)convertView.findViewById(R.id.label);
		
		label.setText(prepareCountryName(entry));
		updateFlag(convertView, entry);

		return convertView;
	}

	
}
