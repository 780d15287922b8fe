package com.solbezo.childrensongs;

/**
 * Kind of an AudioItem's source: a bundled asset, a local file, a remote file that can be
 * downloaded, or a live stream.
 */
public enum TrackType {
    ASSET, FILE, REMOTE, STREAM;

    /**
     * Only STREAM counts as live. REMOTE tracks are files that can still be cached.
     */
    boolean isLiveStream() {
        return this == STREAM;
    }
}
