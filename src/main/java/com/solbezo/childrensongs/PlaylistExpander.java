package com.solbezo.childrensongs;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Makes playlists in two roles. As a builder (new PlaylistExpander(context)) it describes the
 * app's playlist, and with withContext fills it at once from the four track arrays named after
 * the class. As an expander (new PlaylistExpander(id, entries)) it adds one track for each row of
 * those arrays to a playlist description, as the playlist manager does; a cancelled expansion
 * completes to no playlist.
 */
public class PlaylistExpander {

    private Context context;
    private Context expandContext;
    private String fileName;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String className;

    private String id;
    private List<AudioItem> entries;
    private List<String> removedEntries = new ArrayList<String>();
    private Date startDate;
    private Date endDate;
    private boolean startDatePreserved;
    private long trackDuration;
    /**
     * Volatile, so a cancel from another thread stops the expand loop at the next row.
     */
    private volatile FileState state = FileState.PENDING;

    public PlaylistExpander(Context context) {
        this.context = context;
    }

    public PlaylistExpander(String id, List<AudioItem> entries) {
        this.id = id;
        // Copied, so expanding never changes the caller's list.
        this.entries = new ArrayList<AudioItem>(entries);
    }

    /**
     * The playlist's id, e.g. "Audio29999/playlist_1": its asset folder, '/', its name.
     */
    public PlaylistExpander withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public PlaylistExpander withContext(Context expandContext) {
        this.expandContext = expandContext;
        return this;
    }

    /**
     * AUTOMATIC is the only mode there is.
     */
    public PlaylistExpander withMode(ExpandMode mode) {
        return this;
    }

    public PlaylistExpander withShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander withRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * The activity class whose simple name prefixes the track arrays, e.g.
     * Audio29999_track_files.
     */
    public PlaylistExpander withClassName(String className) {
        this.className = className;
        return this;
    }

    public Playlist build() {
        Playlist playlist;
        if (expandContext != null) {
            // Uses the simple name: "com.solbezo.childrensongs.Audio29999" gives
            // "Audio29999_track_". A name without '.' is used whole, since lastIndexOf gives -1.
            String prefix = className.substring(className.lastIndexOf('.') + 1) + "_track_";
            Resources resources = expandContext.getResources();
            // This expander is local and never cancelled, so complete() returns a playlist here.
            // Its id is the file name.
            playlist = new PlaylistExpander(fileName, new ArrayList<AudioItem>())
                    .expand(array(resources, prefix + "files"),
                            array(resources, prefix + "titles"),
                            array(resources, prefix + "descriptions"),
                            array(resources, prefix + "types"))
                    .complete();
        } else {
            // Without withContext the playlist has no tracks.
            playlist = new Playlist(fileName, new ArrayList<AudioItem>(),
                    new ArrayList<String>(), null, null, 0L);
        }
        playlist.setShuffleMode(shuffleMode);
        playlist.setRepeatMode(repeatMode);
        return playlist;
    }

    private String[] array(Resources resources, String name) {
        // context is set only by the builder constructor, so this lookup needs a builder.
        return resources.getStringArray(
                resources.getIdentifier(name, "array", context.getPackageName()));
    }

    /**
     * Sources that are left out of the expanded playlist, and kept as its removed entries.
     */
    public PlaylistExpander removeEntries(List<String> removed) {
        // Replaces any earlier removed list. Removing from the end keeps the indexes still to
        // visit from shifting.
        removedEntries = new ArrayList<String>(removed);
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (removedEntries.contains(entries.get(i).getSource())) {
                entries.remove(i);
            }
        }
        return this;
    }

    /**
     * The first date preserved is the start date, the second the end date.
     */
    public PlaylistExpander preserve(Date date) {
        // A third or later date overwrites the end date.
        if (startDatePreserved) {
            endDate = date;
        } else {
            startDate = date;
            startDatePreserved = true;
        }
        return this;
    }

    public PlaylistExpander preserve(long trackDuration) {
        this.trackDuration = trackDuration;
        return this;
    }

    /**
     * One track a row of the four arrays, skipping removed sources and ones already there.
     * Stops between rows once cancelled.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        // Only a pending expansion starts. A done or cancelled one fails the loop test and adds
        // nothing.
        if (state == FileState.PENDING) {
            state = FileState.RUNNING;
        }
        // titles, descriptions and trackTypes need at least as many rows as files.
        for (int i = 0; i < files.length && state == FileState.RUNNING; i++) {
            // A source repeated in files is skipped after its first row, since it is then found in
            // entries.
            if (!removedEntries.contains(files[i]) && Playlist.indexOf(entries, files[i]) == -1) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                        TrackType.valueOf(trackTypes[i])));
            }
        }
        return this;
    }

    public Playlist complete() {
        // Any other state becomes DONE, even one that was never expanded.
        if (state == FileState.CANCELLED) {
            return null;
        }
        state = FileState.DONE;
        return new Playlist(id, entries, removedEntries, startDate, endDate, trackDuration);
    }

    public boolean isPending() {
        return state == FileState.PENDING;
    }

    public boolean isRunning() {
        return state == FileState.RUNNING;
    }

    public boolean isCancelled() {
        return state == FileState.CANCELLED;
    }

    public void cancel() {
        state = FileState.CANCELLED;
    }
}
