package com.solbezo.childrensongs;

/**
 * Passes the status changes of the audio cache service's map on as its status broadcasts.
 */
public class CacheMapListener implements CacheListener {

	private final AudioCacheService service;

	public CacheMapListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus status) {
		// Each real status change of the service's map becomes one broadcast.
		service.broadcastStatus(fromUri, status);
	}
}
