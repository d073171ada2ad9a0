/*
 * Contract for image sources that answer at once from memory or later through a callback, and that
 * can drop everything they hold.
 */
package com.dalromex.fonup.util;

import android.graphics.Bitmap;

/**
 * Images by key, loaded in the background.
 */
public interface IImageRepository<T> {

	interface IImageRepositoryCallback<T> {
		/**
		 * @param bitmap the loaded image, null when there is none
		 */
		void onImageReady(T key, Bitmap bitmap);
	}

	/**
	 * @return the image if it is at hand, else null; the callback then gets it once loaded
	 */
	Bitmap requestImage(T key, IImageRepositoryCallback<T> callback);

	void clear();
}
