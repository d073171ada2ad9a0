/*
 * Shows a single page in a WebView created in code. Callers put the address and the zoom flag into
 * the starting Intent with the two static setters, and onCreate reads them back. Zoom controls
 * stay off when the flag is absent.
 */
package com.dalromex.fonup.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalromex.fonup.VippieActivity;

/**
 * Shows one web page, given by setWebViewUri; links open inside the same view.
 */
public class SimpleWebView extends VippieActivity {

	private static final String EXTRA_URI = "web_view_uri";
	private static final String EXTRA_ZOOMING_FORCE = "web_view_zooming_force";

	public static void setWebViewUri(Intent intent, String uri) {
		intent.putExtra(EXTRA_URI, uri);
	}

	/**
	 * True turns the zoom controls on.
	 */
	public static void setWebZoomingForce(Intent intent, boolean force) {
		intent.putExtra(EXTRA_ZOOMING_FORCE, force);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOMING_FORCE, false));
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URI));
	}
}
