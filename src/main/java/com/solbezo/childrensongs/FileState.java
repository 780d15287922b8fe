package com.solbezo.childrensongs;

/**
 * Progress of a saved playlist file being read or written.
 */
public enum FileState {
    /**
     * Load and expand move PENDING to RUNNING, then to DONE unless cancelled meanwhile.
     */
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
