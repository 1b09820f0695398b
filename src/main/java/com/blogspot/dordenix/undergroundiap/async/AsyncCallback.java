package com.blogspot.dordenix.undergroundiap.async;

/**
 * A job for {@link BackgroundTaskExecutor}: a part that runs off the UI thread and a part that
 * runs after it.
 */
public interface AsyncCallback {
	/**
	 * Does the long work; runs on the executor's worker thread.
	 */
	void executeBackgroundTask();

	/**
	 * Called on the UI thread after {@link #executeBackgroundTask()} returned, also when it failed.
	 */
	void onBackgroundTaskComlete();
}
