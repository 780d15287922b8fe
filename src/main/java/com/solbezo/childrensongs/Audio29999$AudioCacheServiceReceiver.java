package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver whose onReceive does nothing.
 */
public class Audio29999$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio29999 audioActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
