package com.solbezo.childrensongs;

import android.widget.Toast;

/**
 * Closes the track-info progress dialog when there is no item to look up.
 */
public class ShowNoItemRunnable implements Runnable {
    private final Audio29999 activity;

    ShowNoItemRunnable(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Id 3 is the track-info progress dialog. It must have been shown first, or the dismiss
        // throws.
        activity.dismissDialog(3);
        Toast.makeText(activity,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
    }
}
