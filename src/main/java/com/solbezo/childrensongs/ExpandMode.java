package com.solbezo.childrensongs;

/**
 * How a playlist description is expanded into its tracks.
 */
public enum ExpandMode {
    AUTOMATIC
}
