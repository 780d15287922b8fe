package com.solbezo.childrensongs;

import android.content.DialogInterface;

/**
 * Back on the track-info dialog closes it like its OK button.
 */
public class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final Audio29999 activity;

    DialogCancelListener(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back must clear the flag as well, or the dialog would still count as showing.
        activity.showingTrackInfo = false;
    }
}
