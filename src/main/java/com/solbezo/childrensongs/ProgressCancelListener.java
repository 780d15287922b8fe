/*
 * Stops the pending track-info lookup when its progress dialog is cancelled, and forgets the item
 * being looked up.
 */
package com.solbezo.childrensongs;

import android.content.DialogInterface;

/**
 * Cancelling the track-info progress dialog stops the lookup.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Audio29999 activity;

    ProgressCancelListener(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.pendingTrackInfoTask != null) {
            activity.pendingTrackInfoTask.cancel(true);
            // Nulling the field after cancelling leaves no lookup pending, so a second cancel
            // finds nothing to stop.
            activity.pendingTrackInfoTask = null;
        }
        activity.trackInfoItem = null;
    }
}
