package com.solbezo.childrensongs;

/**
 * Finishes a delete from the audio cache: a deleted file leaves its source not downloaded and
 * READY, and the service says so; a file that could not be deleted is reported as an error.
 */
public class DeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			// The order is: downloaded flag, then READY, then the deleted broadcast.
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			// When the delete fails, the source's status and downloaded flag stay as they were.
			service.broadcastErrorMessage(fromUri, service.getString(R.string.could_not_delete_file, path));
		}
	}
}
