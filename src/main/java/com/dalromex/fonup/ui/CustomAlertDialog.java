/*
 * A dialog built from a shared frame layout with a title, a close button and a content container.
 * Callers inflate their own layout into the container with setView and set the title. The close
 * button dismisses the dialog only while it is showing and its activity is not finishing.
 */
package com.dalromex.fonup.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;

public class CustomAlertDialog extends Dialog {

	private View dialogLayoutParent;
	private LinearLayout container;
	private TextView title;
	private ImageView dialog_exit;
	private Activity mApp;

	public CustomAlertDialog(Activity app) {
		super(app, R.style.PasswordDialogTheme);
		mApp = app;
		init();
	}
	
	public CustomAlertDialog(Activity app, int theme) {
		super(app, theme);
		mApp = app;
		init();
	}
	
	private void init() {
		dialogLayoutParent = getLayoutInflater().inflate(R.layout.custom_dialog_container, null);
		super.setContentView(dialogLayoutParent);
			
		container = (LinearLayout) dialogLayoutParent.findViewById(R.id.dialog_container);	
		dialog_exit = (ImageView) dialogLayoutParent.findViewById(R.id.message_notification_close_btn);
		dialog_exit.setOnClickListener(onDialogExitButton());
		title = (TextView) dialogLayoutParent.findViewById(R.id.call_status);
	}
	
	public View setView(int dialogId) {
		// With attachToRoot true, the inflater returns the container rather than the inflated
		// view, and each call appends more content.
		return getLayoutInflater().inflate(dialogId, container, true);
	}
	
	public View getLayout(){
		return container;
	}

	public Dialog setCustomTitle(String t){
		if(title != null)title.setText(t);
		return this;
	}

	public Dialog setCustomTitle(int t){
		if(title != null)title.setText(t);
		return this;
	}
	
	public Dialog showExitButton(boolean show){
		if(dialog_exit!=null) dialog_exit.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	private View.OnClickListener onDialogExitButton(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isDialogAvaiable()) selfDismiss();
			}
		};
	}

	private void selfDismiss(){
		this.dismiss();
	}

	private boolean isDialogAvaiable(){
		// Checks the owning Activity, so a click during its finish does not dismiss.
		return (this.isShowing() && !mApp.isFinishing());
	}

}
