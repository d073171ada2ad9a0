/*
 * Country spinner adapter for the recharge screen that reuses the registration adapter's data but
 * inflates its own row layout.
 */
package com.dalromex.fonup.features.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalromex.fonup.R;

public class CountryAdapter extends com.dalromex.fonup.registration.CountryAdapter
{
  private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";

  public CountryAdapter(Context context)
  {
    super(context);
  }

  @Override
  protected View getSpinnerView(int position, View convertView, ViewGroup parent)
  {
    View view;
    // Reuses the recycled row when the spinner supplies one, and inflates a new row only when
    // there is none.
    if (convertView == null)
    {
      view = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_recharge, null);
    }
    else
    {
      view = convertView;
    }

    // The entry string drives both the label text and the flag.
    String entry = mEntries[position];

    TextView label = ((TextView) view.findViewById(R.id.label));

    String text = prepareCountryName(entry);
    label.setText(text);

    updateFlag(view, entry);

    return view;
  }
}
