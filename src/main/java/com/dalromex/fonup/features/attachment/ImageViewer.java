/*
 * Activity that decodes one local image file into a bitmap and shows it full screen in a plain
 * ImageView. Callers put the file uri into the Intent with addExtraUriToIntent before starting it.
 */
package com.dalromex.fonup.features.attachment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.dalromex.fonup.VippieActivity;

/**
 * Shows one image file, given as a "file://" uri.
 */
public class ImageViewer extends VippieActivity {
	private static final String EXTRA_URI = "image_viewer_uri";

	public static void addExtraUriToIntent(Intent intent, String uri) {
		intent.putExtra(EXTRA_URI, uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(getIntent().getStringExtra(EXTRA_URI)).getPath()));
		setContentView(image);
	}
}
