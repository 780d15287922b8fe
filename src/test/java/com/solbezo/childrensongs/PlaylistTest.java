/*
 * Checks the Playlist model directly, without the activity: play order under repeat and shuffle
 * modes, how items and playlists are matched, what PlaylistExpander keeps or drops, and a round
 * trip through PlaylistFile. Most tests build lists with the playlist helper, which turns each
 * source string into an ASSET item whose title is that same string, so sources double as titles in
 * the assertions.
 */
package com.solbezo.childrensongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * The rules of the playlist model: play order, matching, expansion and the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the items straight to complete with no expand step, so the result holds the given
     * sources in the given order.
     */
    private static Playlist playlist(String id, String... sources) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String source : sources) {
            items.add(new AudioItem(source, source, null, null, null, null, TrackType.ASSET));
        }
        return new PlaylistExpander(id, items).complete();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("Audio29999/p", "a", "b", "c");
        // A new list has no current track, so the first automatic advance lands on index 0;
        // previous from 0 wraps to the last index, 2.
        assertTrue(list.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // At the last track with no repeat mode set, automatic advance returns false and the index
        // stays at 2.
        assertFalse(list.advance(AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // ALL_TRACKS wraps the end back to 0.
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(list.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK repeats the same index on automatic advance, but a manual advance still moves
        // on, here from 0 to 1.
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(list.advance(AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceType.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        // An empty list cannot advance, even manually.
        assertFalse(playlist("Audio29999/empty").advance(AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousWalksTheSameOrderBack() {
        // With ten tracks a shuffle comes out in ascending order only about once in 3628800 runs,
        // so the not-sorted check almost never fails by chance.
        Playlist list = playlist("Audio29999/p", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        list.setShuffleMode(ShuffleMode.SHUFFLE);
        List<Integer> order = new ArrayList<Integer>();
        // The loop ends when advance returns false; the checks then require ten indices, all
        // distinct, so each track plays exactly once.
        while (list.advance(AdvanceType.AUTOMATIC)) {
            order.add(list.getCurrentIndex());
        }
        assertEquals(10, new HashSet<Integer>(order).size());
        assertEquals(10, order.size());
        assertFalse(order.equals(new ArrayList<Integer>(new TreeSet<Integer>(order))));
        // The current track is order.get(9), so each previous must step back through order.get(8)
        // down to order.get(0).
        for (int i = 8; i >= 0; i--) {
            list.previous();
            assertEquals(order.get(i), Integer.valueOf(list.getCurrentIndex()));
        }
    }

    @Test
    public void matchingRules() {
        // Two lists built separately from the same sources, so their item objects differ while
        // their sources match.
        Playlist list = playlist("Audio29999/p", "a", "b", "c");
        Playlist reloaded = playlist("Audio29999/p", "a", "b", "c");
        // The folder is the part of the id before the slash.
        assertEquals("Audio29999", list.getFolder());
        // indexOf with an AudioItem from the other list gives -1 despite the same source, while
        // indexOf with the source string finds index 1.
        assertEquals(-1, list.indexOf(reloaded.getItem(1)));
        assertEquals(1, list.indexOf(reloaded.getItem(1).getSource()));
        // matchesPlaylist goes by id: an empty list with the same id matches, and the same entries
        // under another id do not.
        assertTrue(list.matchesPlaylist(playlist("Audio29999/p")));
        assertFalse(list.matchesPlaylist(playlist("Audio29999/q", "a", "b", "c")));
        // isEqualTo needs the same sources in the same order; includes only needs each source of
        // the other list to be present, in any order.
        assertTrue(list.isEqualTo(reloaded));
        assertFalse(list.isEqualTo(playlist("Audio29999/p", "a", "c", "b")));
        assertTrue(list.includes(playlist("Audio29999/p", "c", "a")));
        assertFalse(list.includes(playlist("Audio29999/p", "a", "x")));
        // An index past the end gives null rather than throwing.
        assertNull(list.getItem(3));
        list.setCurrentIndex(2);
        assertTrue(list.matchesIndex(2));
    }

    @Test
    public void expansionSkipsRemovedAndPresentRowsAndACancelledOneGivesNoPlaylist() {
        Date start = new Date(1000L);
        Date end = new Date(2000L);
        // Starts from an existing entry b and removes c; the first Date passed to preserve becomes
        // the start date, the second the end date, and the long the track duration.
        Playlist expanded = new PlaylistExpander("Audio29999/p", playlist("Audio29999/p", "b").getEntries())
                .removeEntries(Arrays.asList("c"))
                .preserve(start).preserve(end).preserve(180000L)
                .expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"ASSET", "STREAM", "REMOTE"})
                .complete();
        // Expanding a, b, c yields 2 entries: b is already present and stays first, c is removed,
        // so only a is appended, titled A.
        assertEquals(2, expanded.getEntries().size());
        assertEquals("b", expanded.getItem(0).getSource());
        assertEquals("A", expanded.getItem(1).getTitle());
        assertEquals(Arrays.asList("c"), expanded.getRemovedEntries());
        assertEquals(start, expanded.getStartDate());
        assertEquals(end, expanded.getEndDate());
        assertEquals(180000L, expanded.getTrackDuration());

        // An expander cancelled before expand completes to null rather than to a partial playlist.
        PlaylistExpander cancelled = new PlaylistExpander("Audio29999/p", new ArrayList<AudioItem>());
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""},
                new String[] {"ASSET"}).complete());
    }

    @Test
    public void theSavedFileGivesBackThePlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One STREAM entry with a description, one removed source and both dates, so each saved
        // field can be checked after the reload.
        Playlist list = new PlaylistExpander("Audio29999/p", new ArrayList<AudioItem>())
                .removeEntries(Arrays.asList("gone")).preserve(new Date(5000L)).preserve(new Date(9000L))
                .expand(new String[] {"http://host/s"}, new String[] {"Radio"}, new String[] {"Live"},
                        new String[] {"STREAM"})
                .complete();
        // A current index is set so getCurrentItem has an item after the reload.
        list.setCurrentIndex(0);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("saved.json", 0))) {
            new PlaylistFile(list).writeTo(out);
        }
        PlaylistFile file = new PlaylistFile();
        file.load(context, "saved.json");
        // load sets the state to DONE and reads back a timestamp within a minute of now.
        assertEquals(FileState.DONE, file.state);
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000L);
        // The reloaded Playlist is built from the file; an album never set comes back as null, and
        // the STREAM type counts as a live stream.
        Playlist loaded = new Playlist(file, context);
        assertTrue(loaded.isEqualTo(list));
        AudioItem item = loaded.getCurrentItem();
        assertEquals("Radio", item.getTitle());
        assertEquals("Live", item.getDescription());
        assertNull(item.getAlbum());
        assertTrue(item.getType().isLiveStream());
        assertEquals(Arrays.asList("gone"), loaded.getRemovedEntries());
        assertEquals(new Date(9000L), loaded.getEndDate());
    }
}
