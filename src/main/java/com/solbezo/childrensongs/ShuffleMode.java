package com.solbezo.childrensongs;

/**
 * Order in which a playlist is played.
 */
public enum ShuffleMode {
    /**
     * These names are saved as text in the preferences, so renaming a constant breaks saved modes.
     */
    SEQUENTIAL, SHUFFLE
}
