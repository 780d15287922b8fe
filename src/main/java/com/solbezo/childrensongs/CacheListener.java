package com.solbezo.childrensongs;

/**
 * Hears the download status changes of the sources in an audio cache.
 */
public interface CacheListener {

	/**
	 * Called only when a status actually changes, never for progress alone.
	 */
	void onStatusChanged(String fromUri, DownloadStatus status);
}
