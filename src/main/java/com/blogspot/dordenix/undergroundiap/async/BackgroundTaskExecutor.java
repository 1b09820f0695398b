package com.blogspot.dordenix.undergroundiap.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs one {@link AsyncCallback}: its background part on a new worker thread, then its completion
 * on the UI thread.
 */
public final class BackgroundTaskExecutor {
	/** Log tag. */
	private static final String TAG = "BackgroundTaskExecutor";

	/**
	 * Starts the job and returns at once.
	 * @param callback - the job; its completion runs even when the background part threw.
	 */
	public void execute(final AsyncCallback callback) {
		// Bound to the main looper rather than the caller's thread, so the completion reaches the
		// UI thread wherever execute is called from.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					callback.executeBackgroundTask();
				} catch (RuntimeException e) {
					Log.e(TAG, "background task failed", e);
				} finally {
					uiHandler.post(new Runnable() {
						public void run() {
							callback.onBackgroundTaskComlete();
						}
					});
				}
			}
		}, TAG).start();
	}
}
