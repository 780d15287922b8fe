/*
 * Stores the bound AudioService and a bound flag on the Audio29999 activity, then asks the
 * activity to refresh. On disconnect it clears both.
 */
package com.solbezo.childrensongs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the activity its bound AudioService and refreshes the seek bar and buttons from it.
 */
public class AudioServiceConnection implements ServiceConnection {
    private final Audio29999 activity;

    AudioServiceConnection(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, as AudioService.onBind returns. Both fields are set
        // before refreshSeekBar, so the refresh can read the service.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.serviceBound = false;
    }
}
