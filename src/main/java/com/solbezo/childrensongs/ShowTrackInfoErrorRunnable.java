package com.solbezo.childrensongs;

import android.widget.Toast;

/**
 * Closes the track-info progress dialog and says that the item's info could not be read.
 */
public class ShowTrackInfoErrorRunnable implements Runnable {
    private final Audio29999 activity;
    private final AudioItem item;

    ShowTrackInfoErrorRunnable(Audio29999 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 must have been shown first. The toast then names the item, so the item must not
        // be null.
        activity.dismissDialog(3);
        // The message resource takes the item's title as its format argument.
        Toast.makeText(activity,
                activity.getString(R.string.error_getting_track_info, item.getTitle()),
                Toast.LENGTH_LONG).show();
    }
}
