/*
 * Implements IActivity around a plain Context for code that needs one without a live activity: it
 * never reports finishing and ignores listener registration.
 */
package com.dalromex.fonup.ui;

import android.content.Context;

public class ActivityStub implements IActivity {
	
	private Context mContext;
	
	public ActivityStub(Context ctx) {
		mContext = ctx;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean isFinishing() {
		return false;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		return;
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		return;
	}

}
