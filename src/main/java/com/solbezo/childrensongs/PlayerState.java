package com.solbezo.childrensongs;

/**
 * State of the player in AudioService; the names travel as strings in the STATE extra.
 */
public enum PlayerState {
    /**
     * Renaming a constant changes the string sent in the STATE extra.
     */
    Preparing, Playing, Paused, Stopped
}
