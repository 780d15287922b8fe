/*
 * Saves a playlist's id, tracks, removed sources, dates, track duration and current index as one
 * JSON object, and reads it back from the app's private files. An instance is filled from a
 * Playlist and written with writeTo, or filled by load and turned back into a Playlist by that
 * class's file constructor. load moves state from RUNNING to DONE, or to ERROR on content it
 * cannot parse.
 */
package com.solbezo.childrensongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A playlist saved as JSON in the app's private files, with the time it was written. The
 * playlist manager reads and writes it, and reads the state to tell a cancelled or broken file.
 */
public class PlaylistFile {

    /**
     * Volatile so a change made on another thread, such as CANCELLED, is seen by load and
     * isCancelled.
     */
    volatile FileState state = FileState.PENDING;
    /**
     * When the file was written, in ms since the epoch.
     */
    long timestamp;

    String id;
    List<AudioItem> entries = new ArrayList<AudioItem>();
    List<String> removedEntries = new ArrayList<String>();
    Date startDate;
    Date endDate;
    long trackDuration;
    /**
     * -1 means no current track; Playlist takes the value only when it indexes an entry.
     */
    int currentIndex = -1;

    public PlaylistFile() {
    }

    /**
     * Both lists are the playlist's own objects, not copies, so a later writeTo saves changes made
     * to them meanwhile.
     */
    public PlaylistFile(Playlist playlist) {
        id = playlist.getId();
        entries = playlist.getEntries();
        removedEntries = playlist.getRemovedEntries();
        startDate = playlist.getStartDate();
        endDate = playlist.getEndDate();
        trackDuration = playlist.getTrackDuration();
        currentIndex = playlist.getCurrentIndex();
    }

    /**
     * Reads the named file. A missing file throws FileNotFoundException; content that is not a
     * saved playlist leaves the state at ERROR.
     */
    public void load(Context context, String name) throws IOException {
        // If opening or reading throws, the IOException reaches the caller and state stays
        // RUNNING.
        state = FileState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(name);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            // Decoded as UTF-8, the charset writeTo encodes with.
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            timestamp = json.getLong("timestamp");
            id = json.getString("id");
            // Only the dates are optional, since writeTo leaves out null ones; any other missing
            // key throws JSONException and ends at ERROR.
            startDate = json.has("startDate") ? new Date(json.getLong("startDate")) : null;
            endDate = json.has("endDate") ? new Date(json.getLong("endDate")) : null;
            trackDuration = json.getLong("trackDuration");
            currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("entries");
            entries = new ArrayList<AudioItem>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // An unknown type name makes valueOf throw IllegalArgumentException, which also
                // ends at ERROR.
                entries.add(new AudioItem(item.getString("source"), text(item, "title"),
                        text(item, "description"), text(item, "album"), text(item, "artist"),
                        text(item, "year"), TrackType.valueOf(item.getString("type"))));
            }
            JSONArray removed = json.getJSONArray("removedEntries");
            removedEntries = new ArrayList<String>();
            for (int i = 0; i < removed.length(); i++) {
                removedEntries.add(removed.getString(i));
            }
            // Only a load still RUNNING becomes DONE, so a CANCELLED set meanwhile is kept.
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Fields parsed before the failure keep their new values, so a file whose entries fail
            // still leaves the new timestamp and id in place.
            state = FileState.ERROR;
        }
    }

    /**
     * isNull is true for a missing key as well as a JSON null, so absent tag fields read as null
     * instead of throwing.
     */
    private static String text(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Writes the playlist as JSON, stamped with the current time.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        // Stamped before the JSON is built, so timestamp changes even when writing then fails.
        timestamp = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", id);
            if (startDate != null) {
                json.put("startDate", startDate.getTime());
            }
            if (endDate != null) {
                json.put("endDate", endDate.getTime());
            }
            json.put("trackDuration", trackDuration);
            json.put("currentIndex", currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem entry : entries) {
                // org.json's put drops a key whose value is null, so a track without an album has
                // no album key and text reads it back as null.
                items.put(new JSONObject()
                        .put("source", entry.getSource())
                        .put("title", entry.getTitle())
                        .put("description", entry.getDescription())
                        .put("album", entry.getAlbum())
                        .put("artist", entry.getArtist())
                        .put("year", entry.getYear())
                        .put("type", entry.getType().name()));
            }
            json.put("entries", items);
            json.put("removedEntries", new JSONArray(removedEntries));
            // Only the JSON bytes go out, with no length prefix, and load parses the whole file as
            // one object, so nothing else belongs in it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public boolean isCancelled() {
        return state == FileState.CANCELLED;
    }
}
