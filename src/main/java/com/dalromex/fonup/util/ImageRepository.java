/*
 * A request first looks in the two maps. On a miss it queues a load on one worker thread, shared
 * by all instances, and returns null; the result is then posted to the main thread for the
 * callback. The worker files the image in mCache or mNotCached according to its loader, so the
 * request the callback makes picks it up. All map access is synchronized on the instance.
 */
package com.dalromex.fonup.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images on a background thread, trying the loaders in order; the first image found wins.
 * Images of caching loaders are kept; an image of another loader is handed out once, to the
 * next request for its key (the one its callback causes).
 */
public class ImageRepository<T> implements IImageRepository<T> {

	public interface IImageLoader<T> {
		Bitmap load(T key);

		boolean cachingAllowed();
	}

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	private final IImageLoader<T>[] mLoaders;
	private final Map<T, Bitmap> mCache = new HashMap<T, Bitmap>();
	private final Map<T, Bitmap> mNotCached = new HashMap<T, Bitmap>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageRepository(IImageLoader<T>[] loaders) {
		mLoaders = loaders;
	}

	@Override
	public synchronized Bitmap requestImage(final T key, final IImageRepositoryCallback<T> callback) {
		Bitmap bitmap = mCache.get(key);
		if (bitmap == null) {
			// remove, not get, so an image whose loader forbids caching is handed to one request
			// only.
			bitmap = mNotCached.remove(key);
		}
		if (bitmap != null) {
			return bitmap;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(key);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// loaded is null when no loader found an image.
						callback.onImageReady(key, loaded);
					}
				});
			}
		});
		return null;
	}

	private Bitmap load(T key) {
		for (IImageLoader<T> loader : mLoaders) {
			Bitmap bitmap = loader.load(key);
			if (bitmap != null) {
				synchronized (this) {
					if (loader.cachingAllowed()) {
						mCache.put(key, bitmap);
					} else {
						mNotCached.put(key, bitmap);
					}
				}
				return bitmap;
			}
		}
		return null;
	}

	@Override
	public synchronized void clear() {
		mCache.clear();
		mNotCached.clear();
	}
}
