package com.solbezo.childrensongs;

import android.os.Handler;

/**
 * A task posted through its own handler every delay ms; running tells whether it is posted.
 */
public class ProgressTimer {
    final Handler handler = new Handler();
    final Runnable task;
    boolean running;
    /**
     * Half a second per toggle, one full blink each second.
     */
    long delay = 500;

    ProgressTimer(Runnable task) {
        this.task = task;
    }
}
