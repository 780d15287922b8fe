package com.solbezo.childrensongs;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A playlist: its id (folder/name), its tracks, the tracks removed from it, and where playback
 * stands in it. Shuffle and repeat modes decide the order in which previous and advance move.
 */
public class Playlist {

    /**
     * Whether the app's playlist is expanded by the playlist manager, read once from the
     * resources and kept until reset.
     */
    private static Boolean expandable;

    private final String id;
    private final List<AudioItem> entries;
    private final List<String> removedEntries;
    private final Date startDate;
    private final Date endDate;
    private final long trackDuration;

    /**
     * -1 means no current track. setCurrentIndex takes any value, so readers check hasIndex.
     */
    private int currentIndex = -1;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Entry indexes in play order while shuffling; made again when the entries change in size.
     */
    private int[] shuffleOrder;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, List<AudioItem> entries, List<String> removedEntries,
            Date startDate, Date endDate, long trackDuration) {
        this.id = id;
        // The lists are kept as given, not copied, so the caller's lists and this playlist change
        // together.
        this.entries = entries;
        this.removedEntries = removedEntries;
        this.startDate = startDate;
        this.endDate = endDate;
        this.trackDuration = trackDuration;
    }

    /**
     * The playlist that a saved playlist file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.id, file.entries, file.removedEntries,
                file.startDate, file.endDate, file.trackDuration);
        // A saved index outside the entries is dropped, leaving no current track.
        if (hasIndex(file.currentIndex)) {
            currentIndex = file.currentIndex;
        }
    }

    static boolean isExpandable(Context context) {
        // Cached in a static, so a changed resource is read again only after reset.
        if (expandable == null) {
            expandable = context.getResources().getBoolean(R.bool.playlist_expandable);
        }
        return expandable;
    }

    static void reset() {
        expandable = null;
    }

    public String getId() {
        return id;
    }

    /**
     * The part of the id before '/', which is the asset folder of the tracks.
     */
    public String getFolder() {
        int slash = id.indexOf('/');
        // No slash gives an empty folder. For example, "a/b" gives "a".
        return slash < 0 ? "" : id.substring(0, slash);
    }

    public List<AudioItem> getEntries() {
        return entries;
    }

    public List<String> getRemovedEntries() {
        return removedEntries;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getTrackDuration() {
        return trackDuration;
    }

    public AudioItem getItem(int index) {
        return hasIndex(index) ? entries.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check here. An outside index makes getCurrentItem null, and previous or advance
        // then go to the first track in play order.
        currentIndex = index;
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < entries.size();
    }

    public int indexOf(AudioItem item) {
        return entries.indexOf(item);
    }

    public int indexOf(String source) {
        return indexOf(entries, source);
    }

    static int indexOf(List<AudioItem> entries, String source) {
        for (int i = 0; i < entries.size(); i++) {
            // Matches by source only and returns the first match, so a repeated source is found at
            // its first index.
            if (entries.get(i).getSource().equals(source)) {
                return i;
            }
        }
        return -1;
    }

    public boolean matchesPlaylist(Playlist other) {
        // Only the ids are compared, not the tracks. Null never matches.
        return other != null && id.equals(other.id);
    }

    public boolean matchesIndex(int index) {
        return currentIndex == index;
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        // Sizes are checked first so that other.entries.get(i) stays in range. Tracks are then
        // compared in order.
        if (!matchesPlaylist(other) || other.entries.size() != entries.size()) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (!AudioItem.isSameItem(entries.get(i), other.entries.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist, holding every track of the other one.
     */
    public boolean includes(Playlist other) {
        if (!matchesPlaylist(other)) {
            return false;
        }
        // Compared by source, in any order. A track whose other fields differ still counts, and an
        // other with no tracks is always included.
        for (AudioItem item : other.entries) {
            if (indexOf(item.getSource()) == -1) {
                return false;
            }
        }
        return true;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    /**
     * A new random order of every index. The current index stays the same, but its place in play
     * order changes.
     */
    public void reshuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * The source of the track at index, which is the audio cache's key for it.
     */
    public String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getSource();
    }

    /**
     * Moves back one track in play order, from the first to the last. Without a current track it
     * goes to the first one. False only for an empty playlist.
     */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        // Adding the length before the modulo turns position -1 into the last slot. With 5 tracks
        // and the first current: (0 - 1 + 5) % 5 = 4.
        int position = hasIndex(currentIndex) ? positionOf(order, currentIndex) - 1 : 0;
        currentIndex = order[(position + order.length) % order.length];
        return true;
    }

    /**
     * Moves on one track in play order. A manual advance always moves, from the last track to the
     * first. An automatic one, at the end of a track, follows the repeat mode: the same track
     * again, the first after the last, or false after the last. Without a current track it goes
     * to the first one.
     */
    public boolean advance(AdvanceType type) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        if (!hasIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        boolean automatic = type == AdvanceType.AUTOMATIC;
        // The index is kept and true is returned, so the same track plays again.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(order, currentIndex) + 1;
        // Past the last slot, an automatic advance with repeat off stops and keeps the current
        // index. Every other case wraps to slot 0.
        if (position == order.length) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is made again only when the size changes. Swapping one track for another
            // keeps the old order.
            if (shuffleOrder == null || shuffleOrder.length != entries.size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is the entry order, built anew on each call.
        int[] order = new int[entries.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // -1 when the index is not in the order.
        return -1;
    }
}
