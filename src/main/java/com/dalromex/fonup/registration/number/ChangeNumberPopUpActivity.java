/*
 * Runs the number-change step of registration as a pop-up, inside a dialog container with a close
 * icon. Two inner views take turns being shown: the activity view and a dialog view with a message
 * and OK and cancel buttons. The inherited registration flow calls the show hooks. Each hook shows
 * the dialog, sets its text and gives OK a new action: send the SMS, start the callback, or close
 * after the new number has been saved as the registration username.
 */
package com.dalromex.fonup.registration.number;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.settings.SettingsEditor;

public class ChangeNumberPopUpActivity extends RegistrationActivity {

	public static final String CHANGED_NUMBER = "changed_number";

	private TextView dialogTitle;

	private View groupView;
	private View dialogView;
	private View activityView;
	private View layoutParent;
	private TextView dialogViewMsg;
	private Button noButton;
	private Button okButton;

	@Override
	protected int getLayoutID() {
		return R.layout.change_number_group_view;
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void setLayout() {
		layoutParent = this.getLayoutInflater().inflate(R.layout.custom_dialog_container, null);
		LinearLayout container = (LinearLayout) layoutParent.findViewById(R.id.dialog_container);
		// Because attachToRoot is true, inflate returns the container itself, so groupView is
		// dialog_container and the lookups below search the views inflated into it.
		groupView = this.getLayoutInflater().inflate(this.getLayoutID(), container, true);
		activityView = groupView.findViewById(R.id.activity_view);
		// The content view must be set before the activity-level findViewById for call_status,
		// which only searches views already attached.
		setContentView(layoutParent);
		dialogTitle = (TextView) findViewById(R.id.call_status);
		dialogTitle.setText(R.string.registration_set_new_number);
		setDialogView();
		setExitButton();
	}

	private void setDialogView() {
		dialogView = groupView.findViewById(R.id.dialog_view);
		dialogViewMsg = (TextView) dialogView.findViewById(R.id.dialog_base_msg);
		okButton = (Button) dialogView.findViewById(R.id.button_ok);
		noButton = (Button) dialogView.findViewById(R.id.button_cancel);

		// Cancel only hides the dialog and shows the activity view again; this listener is set
		// once, while OK gets a new listener from each show hook.
		noButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setDialogVisible(false);
			}
		});
	}

	@Override
	protected void showSmsAskDialog() {
		setDialogVisible(true);
		dialogViewMsg.setText(prepareSmsAskText());
		noButton.setVisibility(View.VISIBLE);
		// OK's listener is replaced on every call, so it always runs the action of the dialog
		// shown last.
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fireSendSms();
				setDialogVisible(false);
			}
		});
	}

	@Override
	protected void showCallbackAskDialog() {
		setDialogVisible(true);
		dialogViewMsg.setText(R.string.registration_we_will_call_you);
		// The callback prompt offers only OK, so the user can't decline it here.
		noButton.setVisibility(View.GONE);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				registrationCall();
				setDialogVisible(false);
			}
		});
	}

	@Override
	protected void showAccountActivated(String login, String password, String countryCode, String displayname, String number) {
		setDialogVisible(true);
		dialogViewMsg.setText(R.string.registration_set_new_number_set);
		noButton.setVisibility(View.GONE);
		// The number is saved as soon as the dialog appears, before the user presses OK; OK only
		// closes the activity.
		setUserDataAndGo(login, password, countryCode, displayname, number);
		okButton.setOnClickListener(finishOnClick());
	}

	private OnClickListener finishOnClick() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChangeNumberPopUpActivity.this.finish();
			}
		};
	}

	@Override
	protected void setUserDataAndGo(String login, String password, String countryCode, String displayname, String number) {
		// Of all the arguments, only the number is stored, as the registration username; commit
		// saves the change.
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_registration_username").setValue(number);
		editor.commit();
	}

	@Override
	protected void showExistingAccountDialog(String login, String password, String countryCode, String displayname, String number) {
		setDialogVisible(true);
		dialogViewMsg.setText(R.string.registration_set_new_number_set);
		noButton.setVisibility(View.GONE);
		setUserDataAndGo(login, password, countryCode, displayname, number);
		okButton.setOnClickListener(finishOnClick());
	}

	/**
	 * The two views are never visible together: true shows the dialog and hides the activity view,
	 * false does the reverse.
	 */
	private void setDialogVisible(boolean setDialogVisible) {
		activityView.setVisibility(setDialogVisible ? View.GONE : View.VISIBLE);
		dialogView.setVisibility(setDialogVisible ? View.VISIBLE : View.GONE);
	}

	private void setExitButton() {
		ImageView exit = (ImageView) layoutParent.findViewById(R.id.message_notification_close_btn);
		exit.setOnClickListener(finishOnClick());
	}
}
