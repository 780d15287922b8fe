/*
 * Reads the tags of one bundled track. Only the first descriptor passed to the task is used, and a
 * failure anywhere comes back as a null result rather than an exception.
 */
package com.solbezo.childrensongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its asset file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The inner finally releases the retriever and closes the descriptor whether reading
            // worked or not. The outer catch then turns a failure from setDataSource, reading or
            // closing into null.
            try {
                retriever.setDataSource(
                        afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()
                );
                return readMetadata(retriever);
            } finally {
                retriever.release();
                afd.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
