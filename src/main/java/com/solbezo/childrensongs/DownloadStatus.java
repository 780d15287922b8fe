package com.solbezo.childrensongs;

/**
 * Where a source stands in the audio cache.
 */
public enum DownloadStatus {
    /**
     * Saved by name in the cache file, so renaming a constant breaks reading saved caches.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
