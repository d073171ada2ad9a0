/*
 * A minimal activity view used by UIHelper: context, finishing state, and listeners told on
 * finish.
 */
package com.dalromex.fonup.ui;

import android.content.Context;

public interface IActivity {
	
	public interface IActivityListener {
		void onFinish(IActivity activity);
	}
	
	Context getContext();
	boolean isFinishing();

	void addActivityListener(IActivityListener listener);
	void removeActivityListener(IActivityListener listener);

}
