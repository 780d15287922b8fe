/*
 * Reads a track file's tags on the background thread, opening the path with MediaMetadataRetriever
 * and passing it to the inherited readMetadata.
 */
package com.solbezo.childrensongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in a file, given its path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    FileTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(params[0]);
                return readMetadata(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
