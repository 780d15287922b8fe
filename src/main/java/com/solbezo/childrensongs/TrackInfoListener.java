package com.solbezo.childrensongs;

/**
 * Takes a track-info result to the activity: stores the fields, closes the progress dialog (3) and
 * shows the info dialog (2).
 */
public class TrackInfoListener {
    final Audio29999 activity;
    final AudioItem item;

    TrackInfoListener(Audio29999 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The info is the title, album, artist and year read from the track's tags.
     */
    void onTrackInfo(String[] info) {
        // Needs at least four entries, any of which may be null. There is no shoutcast text for a
        // tagged track.
        show(info[0], info[1], info[2], info[3], null);
    }

    void onError() {
        // Clears the pending task and item before the toast, the same way a successful show does.
        activity.pendingTrackInfoTask = null;
        activity.trackInfoItem = null;
        new ShowTrackInfoErrorRunnable(activity, item).run();
    }

    final void show(String title, String album, String artist, String year, String shoutcast) {
        // Every field is stored before dialog 2 opens, so the dialog can read the new values.
        activity.trackInfoTitle = title;
        activity.trackInfoAlbum = album;
        activity.trackInfoArtist = artist;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = shoutcast;
        activity.trackInfoDescription = item.getDescription();
        activity.pendingTrackInfoTask = null;
        activity.trackInfoItem = null;
        activity.showingTrackInfo = true;
        activity.dismissDialog(3);
        activity.showDialog(2);
    }
}
