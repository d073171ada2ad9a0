/*
 * Feedback form. onCreate adds the email field from getEditTextWithEmail above the message field.
 * The send button posts both fields, with the platform name, to the feedback endpoint on a new
 * thread. The trimmed reply is compared with "200". On success a toast confirms and the activity
 * closes. On any other reply, or on an exception, an error toast is shown and the form stays open
 * for another try.
 */
package com.dalromex.fonup.dialer;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the user's feedback with a reply email to the feedback service; "200" means it was taken.
 */
public class FeedbackActivity extends VippieActivity {

	private static final String WS_FEEDBACK = VersionManager.VIPPIE_WEB_SERVER + "/feedback.ashx";
	private static final String FEEDBACK_OK = "200";

	private EditText mEmail;
	private EditText mMessage;

	/**
	 * An empty email field, for the feedback form and the registration "never got the code" dialog.
	 */
	public static EditText getEditTextWithEmail(Context context) {
		EditText email = new EditText(context);
		// A fixed id lets the field be found by id in whatever layout it is added to.
		email.setId(R.id.feedback_email);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setHint(R.string.feedback_email_hint);
		return email;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		mEmail = getEditTextWithEmail(this);
		((LinearLayout) findViewById(R.id.feedback_container)).addView(mEmail, 0);
		mMessage = (EditText) findViewById(R.id.feedback_message);
		findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read here on the UI thread and handed to the worker thread as plain
				// strings.
				sendFeedback(mEmail.getText().toString(), mMessage.getText().toString());
			}
		});
	}

	private void sendFeedback(final String email, final String message) {
		new Thread() {
			@Override
			public void run() {
				// The form fields are os, em for the reply email, and msg; the initial capacity of
				// 3 matches them.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("os", VersionManager.PLATFORM_NAME));
				nameValuePairs.add(new BasicNameValuePair("em", email));
				nameValuePairs.add(new BasicNameValuePair("msg", message));
				// Stays null if the request throws, and the check below treats null as not sent.
				String response = null;
				try {
					response = new FastPostHttp().request(nameValuePairs, WS_FEEDBACK);
				} catch (Exception e) {
					Log.e("FeedbackActivity: sending feedback failed ", e);
				}
				final boolean sent = response != null && FEEDBACK_OK.equals(response.trim());
				// The toast and finish must run on the UI thread, so the result is posted back to
				// it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(FeedbackActivity.this, sent ? R.string.registration_we_will_get : R.string.registration_we_will_get_error,
								Toast.LENGTH_LONG).show();
						if (sent) {
							finish();
						}
					}
				});
			}
		}.start();
	}
}
