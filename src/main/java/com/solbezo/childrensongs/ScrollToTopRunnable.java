package com.solbezo.childrensongs;

import android.widget.ScrollView;

/**
 * Scrolls the track info to the position kept over a rotation, which is the top otherwise, and
 * then forgets that position.
 */
public class ScrollToTopRunnable implements Runnable {
    private final Audio29999 activity;
    private final ScrollView view;

    ScrollToTopRunnable(Audio29999 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
        // Reset after use, so any later run scrolls to the top.
        activity.trackInfoScrollY = 0;
    }
}
