/*
 * Owns at most one MediaPlayer at a time, plus the playlist given to it through setPlaylist. Start
 * intents move through the playlist. Each track gets a fresh player that is prepared
 * asynchronously and started in onPrepared. Every state change is pushed into the playlist and
 * also broadcast, so receivers and bound clients see the same state. A track ending advances to
 * the next one or stops. A load or player error stops playback and broadcasts a message. Bound
 * clients call the package methods directly for position, seeking and modes.
 */
package com.solbezo.childrensongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. It is driven by start intents whose actions
 * it names itself, and reports its state, the playing title, seeks, track changes and errors as
 * broadcasts with the default category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Shared prefix for action names, broadcast names and extra keys.
     */
    private static final String PREFIX = "com.solbezo.childrensongs.";

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set through setAutoplay and read only by reload.
     */
    private boolean autoplay = false;

    String playAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String pauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String stopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String previousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String nextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (playAction().equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (pauseAction().equals(action)) {
            // Pause applies only while Playing. During Preparing the player has not started yet,
            // so the request is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (stopAction().equals(action)) {
            stop();
        } else if (previousAction().equals(action)) {
            // When previous or advance returns false, the loaded track is left alone.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentItem());
            }
        } else if (nextAction().equals(action)) {
            if (playlist != null && playlist.advance(AdvanceType.MANUAL)) {
                play(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * index -1 resumes a paused track or else starts the first one in play order. The paused item
     * itself is resumed rather than started again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, while paused on track 3, PLAY with -1, or with any index whose item has the
        // same source, resumes it. PLAY with 5 loads track 5 afresh.
        if (state == PlayerState.Paused && 
            (index == -1 || AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // When not paused, -1 takes a manual step in play order. An index the playlist does not
        // have is ignored.
        if (index == -1) {
            if (!playlist.advance(AdvanceType.MANUAL)) {
                return;
            }
        } else if (playlist.hasIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            return;
        }
        play(playlist.getCurrentItem());
    }

    private void play(AudioItem item) {
        // The old player is released before a new one is built, so only one exists. TRACK_CHANGED
        // is broadcast only when the source differs, so reloading the same track announces
        // nothing.
        release();
        boolean changed = !AudioItem.isSameItem(item, currentItem);
        currentItem = item;
        if (changed) {
            sendBroadcast(broadcast("TRACK_CHANGED"));
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.getType() == TrackType.ASSET) {
                AssetFileDescriptor fd = 
                        getAssets().openFd(playlist.getFolder() + "/" + item.getSource());
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A file's path, or the URL of a remote file or stream.
                player.setDataSource(item.getSource());
            }
        } catch (IOException e) {
            // fail stops, releasing the new player and clearing currentItem, before the error
            // broadcast goes out.
            fail();
            return;
        }

        // Preparing is set before prepareAsync. Until onPrepared sets Playing, isPrepared stays
        // false, so getDuration, getPosition and seekTo leave the player alone.
        setState(PlayerState.Preparing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.getTitle()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // On a natural end, an automatic advance plays the next track. Without one, playback stops
        // and the track is cleared.
        if (playlist != null && playlist.advance(AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops first, so the message is not blanked by the activity's handling of the stop.
     */
    private void fail() {
        // The title is read before stop, since stop clears currentItem and getTitle would then
        // give the no-track text.
        String message = getString(R.string.unable_to_play, getTitle());
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        // Clearing the item makes hasTrack false and makes the next play count as a change that
        // broadcasts TRACK_CHANGED.
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist may still be null before setPlaylist. The broadcast goes out either way,
        // with PLAYER_TYPE always 0.
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes the playlist's current index and modes again without interrupting playback. With
     * autoplay on, the playlist's current track starts unless it is the one loaded.
     */
    void reload() {
        if (playlist == null) {
            return;
        }
        playlist.setPlayerState(state);
        AudioItem item = playlist.getCurrentItem();
        // The playlist's current item starts only with autoplay on, and only when its source
        // differs from the loaded one. A matching source keeps playing untouched.
        if (autoplay && item != null && !AudioItem.isSameItem(item, currentItem)) {
            play(item);
        }
    }

    void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * Gives the same result as isPlaying.
     */
    boolean isProgressing() {
        return state == PlayerState.Playing;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTitle() {
        return currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In ms; -1 while no prepared track is loaded.
     */
    int getDuration() {
        // Only Playing and Paused count as prepared. During Preparing or Stopped the player, which
        // may be null, is never touched.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 while no prepared track is loaded.
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED carries the requested position, not the position the player settles
            // on.
            sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    RepeatMode getRepeatMode() {
        // With no playlist, the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }
}
