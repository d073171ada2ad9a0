/*
 * Static helpers that post toasts and dialogs to the main looper of a context, so callers may run
 * on any thread. Dialog methods return a DialogHolder at once. The dialog is built later on the
 * main thread and stored in the holder, and dismissDialog posts to the same looper, so its post
 * runs after the creating one queued earlier. Choice dialogs register a listener that dismisses
 * them when the activity reports finish.
 */
package com.dalromex.fonup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.util.Log;

public class UIHelper {

	/**
	 * Returns null for a null view or when the lookup throws. For a view at (100,200) of size
	 * 50x30, the result is Rect(100,200,150,230) in screen coordinates.
	 */
	public static Rect locateView(View v) {
		Rect location = null;
		int[] loc_int = new int[2];
		if (v != null) {
			try {
				v.getLocationOnScreen(loc_int);
			} catch (NullPointerException npe) {
				return location;
			}
			location = new Rect();

			location.left = loc_int[0];
			location.top = loc_int[1];
			location.right = location.left + v.getWidth();
			location.bottom = location.top + v.getHeight();
		}
		return location;
	}

	/**
	 * The class lock covers only the posting; the toast appears later on the main thread.
	 */
	public static synchronized void showToast(final Context context, final String msg, final int length) {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, length).show();
			}
		});
	}

	public static synchronized void showErrorDialog(final IActivity activity, final int msgResId,
			final DialogInterface.OnClickListener buttonClickListener) {
		Context context = activity.getContext();
		final String msg = context.getString(msgResId);
		showErrorDialog(activity, msg, buttonClickListener);
	}
	
	public static synchronized void showErrorDialog(final IActivity activity, final String msg,
			final DialogInterface.OnClickListener buttonClickListener) {
		Context context = activity.getContext();

		Handler handler = new Handler(context.getMainLooper());

		handler.post(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
	
	public static synchronized DialogHolder showChoiceDialog(final IActivity activity, final int msgResId,
			final int positiveButtonResId, final DialogInterface.OnClickListener positiveButtonClickListener, 
			final int negativeButtonResId, final DialogInterface.OnClickListener negativeButtonClickListener) {
		Context context = activity.getContext();
		final String msg = context.getString(msgResId);
		return showChoiceDialog(activity, msg, positiveButtonResId, positiveButtonClickListener, 
				negativeButtonResId, negativeButtonClickListener);
	}

	public static synchronized DialogHolder showChoiceDialog(final IActivity activity, final String msg,
			final int positiveButtonResId, final DialogInterface.OnClickListener positiveButtonClickListener, 
			final int negativeButtonResId, final DialogInterface.OnClickListener negativeButtonClickListener) {
		
		final Context context = activity.getContext();
		
		// Returned before the post runs, so dialog stays null until then and isDismissed reports
		// true.
		final DialogHolder dialogHolder = new DialogHolder();
		dialogHolder.context = context;
		
		Handler handler = new Handler(context.getMainLooper());

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Checked when the post runs, not when it is called. If the activity is
					// finishing, no dialog is built and the holder's dialog stays null.
					if (!activity.isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(msg);
						builder.setPositiveButton(positiveButtonResId, positiveButtonClickListener);
						builder.setNegativeButton(negativeButtonResId, negativeButtonClickListener);
						// Not cancelable, so only the two buttons or a dismiss close it.
						builder.setCancelable(false);

						Dialog dialog = builder.create();
						dialogHolder.dialog = dialog;
						ActivityListener listener = new ActivityListener(dialog);
						activity.addActivityListener(listener);

						dialog.show();
					}
				} catch (Exception e) {
					Log.w("UIHelper Error while creating dialog: " + e);
				}
			}
		});
		
		return dialogHolder;
	}
	
	/**
	 * msg is a string resource id, resolved inside the post.
	 */
	public static synchronized DialogHolder showProgressDialog(final IActivity activity, final int msg,
			final DialogInterface.OnDismissListener dismissListener) {
		final DialogHolder dialogHolder = new DialogHolder();
		final Context context = activity.getContext();
		dialogHolder.context = context;
		
		try {
			Handler handler = new Handler(context.getMainLooper());

			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						try {
							ProgressDialog progressDialog = new ProgressDialog(context);	
							dialogHolder.dialog = progressDialog;

							progressDialog.setMessage(context.getString(msg));
							progressDialog.setOnDismissListener(dismissListener);
							
							progressDialog.show();
						} catch (Exception e) {
							Log.w("UIHelper Error while creating dialog: " + e);
						}
					}
				}
			});
		} catch (Exception e) {
			Log.w("UIHelper error showing progress dialog");
		}
		
		return dialogHolder;
	}
	
	public static synchronized void dismissDialog(final DialogHolder dialogHolder) {
		Context context = dialogHolder.context;

		// The context is cleared first, so a second call on the same holder logs and returns
		// without posting.
		dialogHolder.context = null;
		if (context == null) {
			Log.w("Dissmising already dismissed dialog");
			return;
		}
		
		
		try {
			Handler handler = new Handler(context.getMainLooper());
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Runs after the creating post on the same looper, so it sees the dialog if
					// one was built. If creation was skipped, dismiss throws on null and the catch
					// logs it.
					Dialog dialog = dialogHolder.dialog;
					dialogHolder.dialog = null;
					
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.w("UIHelper error while dismissing dialog: " + e);
					}
				}
			});
		} catch (Exception e) {
			Log.w("UIHelper error dismissing dialog: " + e);
		}
	}

	private static class ActivityListener implements IActivity.IActivityListener {
		
		private Dialog mDialog;
		
		public ActivityListener(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void onFinish(IActivity activity) {
			// The listener removes itself before dismissing, so it acts once.
			activity.removeActivityListener(this);
			
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				Log.w("UIHelper dismissing dialog on activity finish error: " + e);
			}
		}
		
	}
	
	public static int getDpAsPx (Context context, int dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi/160: 10 dp at 480 dpi gives 30 px. The cast truncates, so 1 dp at
		// 120 dpi gives 0.
		float px = dp * (metrics.densityDpi / 160f);
		return (int)px;
	}
	
	
	public static class DialogHolder {
		private Context context;
		private Dialog dialog;
		
		public boolean isDismissed() {
			// True before the dialog is built, when creation was skipped, and after dismissDialog.
			return context == null || dialog == null;
		}
	}

}
