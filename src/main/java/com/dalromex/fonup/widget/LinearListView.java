/*
 * Shows every adapter item as a child of a vertical LinearLayout with no view recycling: each data
 * change or invalidation removes all children and asks the adapter for fresh views.
 */
package com.dalromex.fonup.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical list without scrolling of its own (for lists inside a ScrollView): one child per
 * adapter item, rebuilt whenever the adapter's data changes.
 */
public class LinearListView extends LinearLayout {

	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so that its later changes no longer rebuild this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillChildren();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	private void fillChildren() {
		removeAllViews();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// convertView is null, so the adapter builds a new view for every item, and each
				// rebuild costs more as the item count grows.
				addView(mAdapter.getView(i, null, this));
			}
		}
	}
}
