/*
 * Runs one SoapAction as an Android AsyncTask. onPreExecute may show a progress dialog, and
 * doInBackground posts the envelope through FastPostHttp.post. onPostExecute closes the dialog and
 * passes the result to the subclass. Failures never reach the handler as exceptions; they arrive
 * as status -1.
 */
package com.dalromex.fonup.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalromex.fonup.R;
import com.jalvatra.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends {@link #getRequest()} off the UI thread and hands the answer to
 * {@link #onResponseResult(SoapActionResponse)} on the UI thread.
 */
public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {

	private final Context mContext;
	private final boolean mShowProgressDialog;
	/**
	 * Set only when the dialog was shown, so onPostExecute dismisses it only then.
	 */
	private ProgressDialog mProgressDialog;

	public SoapRequestAsyncTask(Context context, boolean showProgressDialog) {
		mContext = context;
		mShowProgressDialog = showProgressDialog;
	}

	public abstract SoapAction getRequest();

	public abstract void onResponseResult(SoapActionResponse response);

	@Override
	protected void onPreExecute() {
		if (mShowProgressDialog) {
			// An indeterminate dialog with no title.
			mProgressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.profile_progress_message), true);
		}
	}

	@Override
	protected SoapActionResponse doInBackground(Void... params) {
		// Called on the background thread, so getRequest must not touch views.
		SoapAction action = getRequest();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(action.getUrl()).openConnection();
			try {
				// Headers must be set before post, because post opens the output stream.
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("SOAPAction", action.getSoapAction());
				String body = FastPostHttp.post(connection, action.getEnvelope().getBytes("UTF-8"));
				// getResponseCode is read after post, so it returns the status already received.
				return new SoapActionResponse(connection.getResponseCode(), body);
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("SoapRequestAsyncTask: request failed", e);
			// Any failure, including a timeout, becomes status -1 with no body.
			return new SoapActionResponse(-1, null);
		}
	}

	@Override
	protected void onPostExecute(SoapActionResponse response) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		onResponseResult(response);
	}
}
