package com.solbezo.childrensongs;

import android.content.DialogInterface;

/**
 * The OK button of the track-info dialog; the dialog closes itself.
 */
public class DialogOkListener implements DialogInterface.OnClickListener {
    private final Audio29999 activity;

    DialogOkListener(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both ways of closing the dialog leave showingTrackInfo false.
        activity.showingTrackInfo = false;
    }
}
