package com.solbezo.childrensongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream for its ICY headers; the result is the station's name and description. The
 * body, the stream itself, is never read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(params[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // getResponseCode sends the request and reads the headers. Any status other than 200
            // gives null info.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String[] {
                connection.getHeaderField("icy-name"),
                connection.getHeaderField("icy-description")
            };
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, so the stream body is never left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
