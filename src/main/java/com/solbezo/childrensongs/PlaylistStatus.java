package com.solbezo.childrensongs;

/**
 * Last status of the playlist manager, kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each end done, in error or cancelled; saving has no cancelled status.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
