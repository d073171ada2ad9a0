/*
 * Appends the stored user name and password as the form fields "un" and "up" to every request,
 * then posts through FastPostHttp.request.
 */
package com.dalromex.fonup.http;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.settings.AndroidSettings;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link FastPostHttp} that adds the logged-in user's credentials ("un", "up") to the form.
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	@Override
	public String request(List<NameValuePair> params, String url) throws Exception {
		AndroidSettings settings = VippieApplication.getSettings();
		// A new list leaves the caller's list unchanged, and a null list gives credentials only.
		// The credentials always come last in the form.
		List<NameValuePair> authParams = new ArrayList<NameValuePair>();
		if (params != null) {
			authParams.addAll(params);
		}
		authParams.add(new BasicNameValuePair("un", settings.getUserName()));
		authParams.add(new BasicNameValuePair("up", settings.getPassword()));
		return super.request(authParams, url);
	}
}
