/*
 * Holds one track's source, tags and type, none of which change after construction. The type
 * decides how AudioService loads the track and whether it can be downloaded. Two items count as
 * the same track when their sources are equal. The write order in writeToParcel and the read order
 * in createFromParcel must match.
 */
package com.solbezo.childrensongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because it travels in intents and in the saved
 * instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * For an ASSET track, a name inside the playlist's asset folder. For other types, a file path
     * or a URL that is handed to the player as it is.
     */
    private final String source;
    private final String title;
    private final String description;
    private final String album;
    private final String artist;
    private final String year;
    private final TrackType type;

    public AudioItem(String source, String title, String description,
            String album, String artist, String year, TrackType type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public TrackType getType() {
        return type;
    }

    /**
     * Remote files and streams have an address worth showing beside the title.
     */
    public boolean hasSourceName() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Compares sources only, so two items with different tags but one source match. It is false
     * when either item is null or a's source is null, so two items with null sources never match.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.source != null && a.source.equals(b.source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written by its name, so it must not be null. The creator reads it back with
        // valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order they were written: source, title, description, album,
            // artist, year, then type.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
