/*
 * Turns AudioService broadcasts into updates of the Audio29999 screen passed to the constructor,
 * writing into its seek bar, title and buttons through package-private members. Every broadcast is
 * ignored unless the activity's playlist is the one the service holds, so events from another
 * playlist's playback leave this screen alone. STATE_CHANGED drives button visibility, the paused
 * timer and progress, POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR
 * set the title line.
 */
package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio29999$AudioServiceReceiver extends BroadcastReceiver {
	final Audio29999 audioActivity;

    public Audio29999$AudioServiceReceiver(Audio29999 audioActivity) {
		super();
		this.audioActivity = audioActivity;
	}
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean forMe = audioActivity.isPlaylistPlaying();

        if (forMe) {
            if ("com.solbezo.childrensongs.broadcast.STATE_CHANGED".equals(action)) {
                String extra = 
                        intent.getStringExtra("com.solbezo.childrensongs.extra.STATE");
                intent.getIntExtra("com.solbezo.childrensongs.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; a missing or unknown name
                // makes valueOf throw.
                PlayerState state = PlayerState.valueOf(extra);
                switch (state) {
                case Preparing:
                {
                    // Preparing shows the new title from the service, switches to the pause button
                    // and starts the display at 0:00.
                    if (audioActivity.audioService != null) {
                        audioActivity.setTrackTitle(audioActivity.audioService.getTitle());
                    }
                    audioActivity.updatePlayPauseButtons(true);
                    audioActivity.stopProgressTimer();
                    if (audioActivity.seekBar != null) {
                        audioActivity.seekBar.setProgress(0);
                    }
                    audioActivity.setCurrentTime("0:00");
                }
                break;
                case Playing:
                {
                    // Playing lets refreshSeekBar load duration and position and schedule the
                    // periodic update, and the paused timer is stopped.
                    audioActivity.refreshSeekBar();
                    audioActivity.updatePlayPauseButtons(true);
                    audioActivity.stopProgressTimer();
                }
                break;
                case Paused:
                {
                    // Paused shows the play button and starts the paused timer.
                    audioActivity.updatePlayPauseButtons(false);
                    audioActivity.startProgressTimer();
                }
                break;
                case Stopped:
                {
                    audioActivity.resetProgress();
                    audioActivity.updatePlayPauseButtons(false);
                    audioActivity.stopProgressTimer();

                    // Stopped clears the title unless it already shows the no_track text, so that
                    // placeholder survives a stop.
                    if (audioActivity.statusText != null && 
                        !audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
                        audioActivity.setTrackTitle("");
                    }
                }
                break;
                default:
                break;
                }
                // The list is redrawn after every state change so its rows can reflect the new
                // state.
                BaseAdapter adapter = (BaseAdapter)audioActivity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solbezo.childrensongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which refreshSeekBar finds and onStop
                // clears; without it they are dropped.
                if (audioActivity.seekBar != null) {
                    int position = 
                            intent.getIntExtra(
                                    "com.solbezo.childrensongs.extra.SEEK_POSITION", 0
                    );
                    audioActivity.seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    audioActivity.setCurrentTime(timeStr);
                }
            } else if ("com.solbezo.childrensongs.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change needs no handling here
            } else if ("com.solbezo.childrensongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solbezo.childrensongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped unless the title currently shows the placeholder: a Stopped
                // service whose title reads Song A turns any incoming text into an empty title.
                if (text == null || text.length() == 0) {
                    text = audioActivity.getString(R.string.no_track);
                } else if (audioActivity.audioService != null) {
                    if (audioActivity.audioService.getState() == PlayerState.Stopped &&
                        audioActivity.statusText != null && 
                        !audioActivity.statusText.equals(audioActivity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                audioActivity.setTrackTitle(text);
            } else if ("com.solbezo.childrensongs.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.solbezo.childrensongs.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (msg != null) {
                    audioActivity.setTrackTitle(msg);
                }
            }
        }
    }
}
