/*
 * Checks that UIHelper shows its dialogs and toasts through the main looper, so callers on any
 * thread get them once the looper runs. It also checks that a dialog holder reports whether its
 * dialog is showing. The framed dialog must show its custom title and close with its own button.
 */
package com.dalromex.fonup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.registration.terms.term1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

	@Test
	public void dialogsAndToastsComeFromAnyThread() throws Exception {
		final Activity activity = Robolectric.setupActivity(term1.class);
		// ActivityStub wraps the real activity as the IActivity the helper takes.
		IActivity stub = new ActivityStub(activity);
		final int[] chosen = { 0 };
		UIHelper.DialogHolder choice = UIHelper.showChoiceDialog(stub, "Call back?", R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				chosen[0] = which;
			}
		}, R.string.button_cancel, null);
		// The dialog is posted rather than shown at once, so its holder reads as dismissed until
		// the main looper runs.
		assertTrue(choice.isDismissed());
		ShadowLooper.idleMainLooper();
		assertFalse(choice.isDismissed());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The listener gets the button id the dialog passes, BUTTON_POSITIVE for the OK button.
		assertEquals(DialogInterface.BUTTON_POSITIVE, chosen[0]);

		UIHelper.DialogHolder progress = UIHelper.showProgressDialog(stub, R.string.profile_progress_message, null);
		ShadowLooper.idleMainLooper();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// Dismissing also goes through the looper, so the dialog only stops showing after it runs.
		UIHelper.dismissDialog(progress);
		ShadowLooper.idleMainLooper();
		assertTrue(progress.isDismissed());
		assertFalse(shown.isShowing());

		Thread worker = new Thread() {
			public void run() {
				UIHelper.showToast(activity, "Saved", Toast.LENGTH_SHORT);
			}
		};
		worker.start();
		// join() makes sure the worker has asked for the toast before the looper runs; the toast
		// only appears then.
		worker.join();
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFramedDialogClosesWithItsButton() {
		CustomAlertDialog dialog = new CustomAlertDialog(Robolectric.setupActivity(term1.class));
		dialog.setCustomTitle("Rates");
		dialog.show();
		// The custom title lands in the call_status view of the dialog's layout.
		assertEquals("Rates", ((TextView) dialog.findViewById(R.id.call_status)).getText().toString());
		dialog.findViewById(R.id.message_notification_close_btn).performClick();
		assertFalse(dialog.isShowing());
	}
}
