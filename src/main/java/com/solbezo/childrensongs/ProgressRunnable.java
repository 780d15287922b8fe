/*
 * Runs on the progress timer's handler: while the service is paused it flips the current time
 * view's visibility and reposts itself, so with a delay of 500 ms the time blinks once a second.
 */
package com.solbezo.childrensongs;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the activity's current time while playback is paused, and stops its timer otherwise.
 */
public class ProgressRunnable implements Runnable {
    private final Audio29999 activity;

    ProgressRunnable(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ProgressTimer timer = activity.progressTimer;
        TextView view = activity.currentTimeView;
        if (activity.audioService != null && activity.audioService.isPaused()) {
            if (view != null) {
                view.setVisibility(
                        view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
            timer.handler.postDelayed(this, timer.delay);
        } else {
            // Not reposting and clearing running ends the loop, and forcing VISIBLE keeps the time
            // from staying hidden mid-blink.
            timer.running = false;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
