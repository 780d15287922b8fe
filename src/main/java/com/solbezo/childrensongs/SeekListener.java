/*
 * Forwards seek-bar drags to the audio service; the touch callbacks do nothing.
 */
package com.solbezo.childrensongs;

import android.widget.SeekBar;

/**
 * Seeks the audio service to where the user drags the seek bar.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Audio29999 activity;

    SeekListener(Audio29999 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes seek, so progress the code sets on the bar does not feed back into a
        // seek; with no service bound the drag is ignored.
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
