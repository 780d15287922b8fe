package com.solbezo.childrensongs;

/**
 * Why a playlist moves on: the user asked for the next track, or the last one ended.
 */
public enum AdvanceType {
    /**
     * AUTOMATIC comes from a finished track; MANUAL from next or an unindexed play.
     */
    MANUAL, AUTOMATIC
}
