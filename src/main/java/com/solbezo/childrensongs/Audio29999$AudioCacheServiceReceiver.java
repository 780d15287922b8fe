/*
 * Bridges cache-service broadcasts back into the activity given to the constructor, reading its
 * playlist and list adapter directly. A completed or already-cached download starts playback only
 * when the AUTOPLAY extra is true and the activity has a playlist. Every received action ends with
 * a list redraw, including the STATUS_CHANGE and DELETED actions the activity also registers this
 * receiver for.
 */
package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Plays a track downloaded for autoplay and redraws the list as the cache changes.
 */
public class Audio29999$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio29999 audioActivity;

    public Audio29999$AudioCacheServiceReceiver(Audio29999 audioActivity) {
        super();
        this.audioActivity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (("com.solbezo.childrensongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.solbezo.childrensongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) &&
                intent.getBooleanExtra("com.solbezo.childrensongs.extra.AUTOPLAY", false) &&
                audioActivity.playlist != null) {
            // The FROM_URI extra is looked up as a source string; -1 means that track is not in
            // the current playlist, so nothing plays.
            int index = audioActivity.playlist.indexOf(
                    intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI"));
            if (index != -1) {
                audioActivity.playTrack(index);
            }
        }

        BaseAdapter adapter = (BaseAdapter)audioActivity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
