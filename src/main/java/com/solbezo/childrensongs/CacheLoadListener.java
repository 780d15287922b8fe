package com.solbezo.childrensongs;

/**
 * Passes the status changes of a freshly loaded audio cache map on as the service's status
 * broadcasts.
 */
public class CacheLoadListener implements CacheListener {

	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fromUri, DownloadStatus status) {
		// The service is read through the receiver at each change instead of being kept.
		receiver.service.broadcastStatus(fromUri, status);
	}
}
