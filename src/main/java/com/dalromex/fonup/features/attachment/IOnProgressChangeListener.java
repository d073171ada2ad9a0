/*
 * Callback that reports how far the attachment transfer with the given id has progressed.
 */
package com.dalromex.fonup.features.attachment;

/**
 * Told of an attachment transfer's progress (0-100).
 */
public interface IOnProgressChangeListener {
	void onProgressChanged(Long id, int progress);
}
