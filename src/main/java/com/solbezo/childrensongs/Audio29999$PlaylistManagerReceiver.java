/*
 * Applies Audio29999_PlaylistManager results to the Audio29999 screen given to the constructor. A
 * loaded or expanded playlist is read from the manager's shared current-playlist slot, given the
 * shuffle and repeat modes from preferences, synchronised with the service and shown in the list.
 * If the service was already on the old playlist, it is switched to the new one and reloaded. A
 * failed load leads to an expansion from resources, and the end of an expansion, whether
 * successful or with an ERROR_EXPANDING status, hides the refresh spinner.
 */
package com.solbezo.childrensongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio29999$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio29999 audioActivity;

    public Audio29999$PlaylistManagerReceiver(Audio29999 audioActivity) {
        super();
        this.audioActivity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it tests the service against the
            // old playlist; a service with no playlist also counts as playing.
            boolean alreadyPlaying = 
                    audioActivity.audioService != null &&
                    ((audioActivity.audioService.getPlaylist() == null) ||
                     audioActivity.audioService.getPlaylist().matchesPlaylist(audioActivity.playlist));
            // The modes are read from preferences first so they override whatever the loaded
            // playlist carries.
            RepeatMode repeatMode = audioActivity.getRepeatMode(); 
            ShuffleMode shuffleMode = audioActivity.getShuffleMode();
            Playlist newPlaylist = Audio29999_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the current one in place.
            if (newPlaylist != null) {
                audioActivity.playlist = newPlaylist;
                
                /* Apply the modes saved in the preferences */
                audioActivity.playlist.setRepeatMode(repeatMode);
                audioActivity.playlist.setShuffleMode(shuffleMode);
                
                audioActivity.syncPlaylist(audioActivity.playlist);
                
                audioActivity.updateListAdapter(audioActivity.getListView());
                audioActivity.updateModeIndicators();
                // A loaded playlist is saved right away, unlike an expanded one below.
                audioActivity.savePlaylist();
                
                if (alreadyPlaying) {
                    /* Put the new playlist into the already playing player */
                    audioActivity.audioService.setPlaylist(audioActivity.playlist);
                    audioActivity.audioService.reload();
                }
                
                audioActivity.refreshSeekBar();
                // A paused track of this playlist restarts the paused timer after the seek bar
                // refresh.
                if (audioActivity.audioService != null 
                        && audioActivity.isPlaylistPlaying()
                        && audioActivity.audioService.getState() == PlayerState.Paused) {
                    audioActivity.startProgressTimer();
                }
            }
        } else if ("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The saved playlist was not loaded, so expandPlaylist rebuilds it from resources.
            audioActivity.expandPlaylist();
        } else if ("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean alreadyPlaying = 
                        audioActivity.audioService != null &&
                        ((audioActivity.audioService.getPlaylist() == null) ||
                         audioActivity.audioService.getPlaylist().matchesPlaylist(audioActivity.playlist));

            RepeatMode repeatMode = audioActivity.getRepeatMode(); 
            ShuffleMode shuffleMode = audioActivity.getShuffleMode();
            Playlist newPlaylist = Audio29999_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                audioActivity.playlist = newPlaylist;
                
                /* Apply the modes saved in the preferences */
                audioActivity.playlist.setRepeatMode(repeatMode);
                audioActivity.playlist.setShuffleMode(shuffleMode);
                
                audioActivity.syncPlaylist(audioActivity.playlist);
                
                audioActivity.updateListAdapter(audioActivity.getListView());
                audioActivity.updateModeIndicators();

                /* Don't save now; only on exit */
                
                if (alreadyPlaying) {
                    /* Put the new playlist into the already playing player */
                    audioActivity.audioService.setPlaylist(audioActivity.playlist);
                    audioActivity.audioService.reload();
                }
            }
            // The spinner is hidden even when the manager returned no playlist.
            audioActivity.hideRefreshProgress();
        } else if ("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
        } else if ("com.solbezo.childrensongs.Audio29999.PlaylistManager.broadcast.ERROR".equals(action)) {
            String extra = 
                    intent.getStringExtra("com.solbezo.childrensongs.PlaylistManager.extra.STATUS");
            if (extra != null) {
                // The STATUS extra must be a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING ends the spinner, other statuses leave it.
                PlaylistStatus status = PlaylistStatus.valueOf(extra);
                if (status == PlaylistStatus.ERROR_EXPANDING) {
                    audioActivity.hideRefreshProgress();
                }
            }
        }
    }
}
