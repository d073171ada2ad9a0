/*
 * Maps emoticon codes to drawable resources for Html, which calls getDrawable with each img
 * source. The keys must match the codes MessageHtmlFormater writes as img sources, or no image is
 * found.
 */
package com.dalromex.fonup.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.dalromex.fonup.R;

import java.util.LinkedHashMap;

/**
 * Gives the drawable of an emoticon code, which MessageHtmlFormater writes as the img source.
 */
public class EmotIconsImageGetter implements Html.ImageGetter {
	/**
	 * The linked map keeps insertion order when iterated.
	 */
	static final LinkedHashMap<String, Integer> EMOT_ICONS = new LinkedHashMap<String, Integer>();
	static {
		EMOT_ICONS.put(":)", Integer.valueOf(R.drawable.emot_smile));
		EMOT_ICONS.put(":(", Integer.valueOf(R.drawable.emot_sad));
		EMOT_ICONS.put(";)", Integer.valueOf(R.drawable.emot_wink));
	}

	private final Context mContext;

	public EmotIconsImageGetter(Context context) {
		mContext = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		Integer id = EMOT_ICONS.get(source);
		// A code without an entry returns null.
		if (id == null) {
			return null;
		}
		Drawable drawable = mContext.getResources().getDrawable(id.intValue());
		// Html needs bounds on the drawable, so they are set to its intrinsic size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
