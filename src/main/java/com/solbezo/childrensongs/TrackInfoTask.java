package com.solbezo.childrensongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to a TrackInfoListener; a null
 * result means the lookup failed.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Title, album, artist and year, in that order, from a retriever that is set to the track.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // An entry is null where the track lacks that tag. The order must match what onTrackInfo
        // reads.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Runs on the main thread. A null result from the subclass's doInBackground goes to
        // onError.
        if (result != null) {
            listener.onTrackInfo(result);
        } else {
            listener.onError();
        }
    }
}
