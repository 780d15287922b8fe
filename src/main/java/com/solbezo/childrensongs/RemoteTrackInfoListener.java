package com.solbezo.childrensongs;

/**
 * Shows a live stream's info: the item's title, and the station's name and description as the
 * shoutcast field.
 */
public class RemoteTrackInfoListener extends TrackInfoListener {

    RemoteTrackInfoListener(Audio29999 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    void onTrackInfo(String[] info) {
        String name = info[0];
        String description = info[1];
        // Either header may be missing. Both present join with a newline, and both missing give
        // null.
        String station = name == null ? description :
                description == null ? name : name + "\n" + description;
        show(item.getTitle(), null, null, null, station);
    }
}
