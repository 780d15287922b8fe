package com.solbezo.childrensongs;

/**
 * What follows the end of a track: nothing, the same track again, or the whole playlist again.
 */
public enum RepeatMode {
    /**
     * Only automatic advances follow it. A manual advance always moves on and wraps.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
