package com.solbezo.childrensongs;

import android.app.Activity;

/**
 * Stand-in: the start-up tracking of an analytics service, which is not rebuilt here, so it does
 * nothing.
 */
public class StartupTracker {

    /**
     * Has no effect and ignores its argument, so any activity, even null, is accepted.
     */
    static void track(Activity activity) {
    }
}
