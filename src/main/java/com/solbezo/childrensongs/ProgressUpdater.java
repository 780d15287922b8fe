package com.solbezo.childrensongs;

/**
 * Refreshes the activity's seek bar and times; refreshSeekBar posts it again while playing.
 */
public class ProgressUpdater implements Runnable {
    private final Audio29999 activity;

    ProgressUpdater(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Posting again is left to refreshSeekBar, so this runs once per post.
        activity.refreshSeekBar();
    }
}
