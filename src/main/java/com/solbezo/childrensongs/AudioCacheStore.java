package com.solbezo.childrensongs;

/**
 * The audio cache's store: for each source, its cache item (progress, download status, local
 * path and whether it is downloaded), and where its cached files go.
 */
public interface AudioCacheStore {

	CacheItem getItem(String uri);

	String getCacheDirectory();

	/**
	 * One listener, told of download status changes.
	 */
	void setListener(CacheListener listener);

	/**
	 * Source keys are the uris as given; the same uri always means the same entry.
	 */
	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, DownloadStatus status);

	void setStatus(String fromUri, DownloadStatus status);

	void setLocalPath(String fromUri, String localPath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean contains(String fromUri);

	boolean isDownloaded(String fromUri);

	DownloadStatus getStatus(String fromUri);

	String getLocalPath(String fromUri);

	/**
	* The name part of the source's local path.
	*/
	String getFileName(String fromUri);

	/**
	* A full path in the cache directory for the source's file, one file per source.
	*/
	String createFileName(String fromUri);
}
