package com.solbezo.childrensongs;

/**
 * Where tracks are played from: streamed from their source, or from the audio cache.
 */
public enum PlaybackSource {
    /**
     * Stored by name under PLAYBACK_SOURCE; STREAM when nothing is stored.
     */
    STREAM, CACHE
}
