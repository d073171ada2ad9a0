/*
 * A plain LinearLayout type for the bottom bar that adds no behaviour; its orientation and
 * children come from its layout attributes.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bar holding the bottom bar buttons.
 */
public class BottomBar extends LinearLayout {

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
