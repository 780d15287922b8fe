package com.solbezo.childrensongs;

/**
 * What the audio cache holds for one source.
 */
public class CacheItem {

	int progress;
	DownloadStatus status = DownloadStatus.NONE;
	/**
	 * Not null at first, as writeTo writes it with writeUTF.
	 */
	String localPath = "";
	boolean downloaded;

	/**
	* A new item for a source the cache does not hold yet.
	*/
	static CacheItem empty() {
		return new CacheItem();
	}
}
