/*
 * Reads the saved playback source, STREAM when the key is absent; a stored name matching no
 * PlaybackSource constant makes valueOf throw IllegalArgumentException.
 */
package com.solbezo.childrensongs;

import android.content.Context;

/**
 * The stored playback preferences.
 */
public class PodcastPreferences {

    static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.valueOf(context
                .getSharedPreferences("com.solbezo.childrensongs.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
    }
}
