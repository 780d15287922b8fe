package com.solbezo.childrensongs;

import android.app.Activity;

/**
 * Stand-in: the activity's lifecycle hooks, where apps of this kind attach ads and analytics.
 * No ad or analytics service is rebuilt here, so each hook does nothing.
 */
public class ActivityHooks {

    /**
     * Each hook matches the activity callback of the same name and has no effect.
     */
    static void created(Activity activity) {
    }

    static void started(Activity activity) {
    }

    static void resumed(Activity activity) {
    }

    static void paused(Activity activity) {
    }

    static void stopped(Activity activity) {
    }

    static void destroyed(Activity activity) {
    }

    static void backPressed(Activity activity) {
    }

    /**
     * Unlike the other hooks, this one takes no activity.
     */
    static void restarted() {
    }
}
