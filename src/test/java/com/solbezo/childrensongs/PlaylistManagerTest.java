/*
 * Drives the playlist manager service through real launches of the Audio29999 activity under
 * Robolectric. Each test checks the titles the list adapter shows, the manager's broadcasts in
 * arrival order and the status the manager records. The before-step registers one receiver for
 * five manager broadcasts, and that receiver stores each action's short name in broadcasts, which
 * the tests read or clear. Saved playlists are written straight into the app's private file, so
 * age, a broken file, cancellation and refresh can each be set up before a launch or a direct LOAD
 * request.
 */
package com.solbezo.childrensongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list of songs as Audio29999 and the playlist manager build, save and load it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by the manager's action and broadcast names; the receiver strips it plus
     * "broadcast." to leave names such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.solbezo.childrensongs.Audio29999.PlaylistManager.";
    /**
     * Titles a fresh build yields, in this order; comparing rows against it tells a rebuilt list
     * from the one-entry "Saved song" list.
     */
    private static final List<String> SONGS = Arrays.asList("Twinkle, Twinkle, Little Star",
            "Row, Row, Row Your Boat", "Old MacDonald Had a Farm");

    private final Device device = new Device();
    /**
     * Short broadcast names in arrival order, so tests can assert on sequence as well as presence.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void recordBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off the prefix and "broadcast.", e.g. MANAGER + "broadcast.ERROR" is
                // recorded as ERROR.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @Test
    public void aFreshLaunchExpandsAndSavesTheSongsAndTheNextLaunchLoadsThem() {
        // No saved file exists at first, so the manager reports not loaded, then expands the
        // songs, then saves them, in exactly that order.
        Audio29999 activity = device.launch();
        assertEquals(SONGS, rows(activity));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio29999_PlaylistManager.readStatus(activity));
        assertTrue(Arrays.asList(activity.fileList()).contains("Audio29999_playlist.json"));

        // With nothing playing yet, the go-to-current-track item only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current song", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The first activity is torn down fully before the second launch, so that launch reads the
        // file the first one saved.
        device.controller.pause().stop().destroy();
        device.settle();

        // Cleared so the second launch's broadcasts are checked on their own; loading takes the
        // place of expansion.
        broadcasts.clear();
        assertEquals(SONGS, rows(device.launch()));
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aSavedPlaylistIsLoadedOnlyWhileUnderADayOldAndReadable() throws Exception {
        // One hour old (3600000 ms), under a day, so the saved one-entry list is used as it is.
        save(saved(System.currentTimeMillis() - 3600000L));
        assertEquals(Arrays.asList("Saved song"), rows(device.launch()));
        assertEquals(PlaylistStatus.SAVED, Audio29999_PlaylistManager.readStatus(device.app));
        device.controller.pause().stop().destroy();
        device.settle();

        // 90000000 ms is 25 hours, past a day, so the saved list is ignored and the songs are
        // rebuilt.
        save(saved(System.currentTimeMillis() - 90000000L));
        assertEquals(SONGS, rows(device.launch()));
        device.controller.pause().stop().destroy();
        device.settle();

        // JSON cut off after the first key cannot be parsed, so the launch falls back to the built
        // songs.
        save("{\"timestamp\":");
        assertEquals(SONGS, rows(device.launch()));
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheSongsAreRebuilt() throws Exception {
        // A current timestamp makes the launch load the saved list, giving refresh something
        // different to replace.
        save(saved(System.currentTimeMillis()));
        Audio29999 activity = device.launch();
        assertEquals(Arrays.asList("Saved song"), rows(activity));

        // Idling only the main looper lets the menu change show before the rebuild finishes, so
        // the refresh item is a ProgressBar at this point.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.refresh) instanceof ProgressBar);
        // Once the rebuild ends, the refresh item is no longer a ProgressBar and the rows are the
        // built songs.
        device.settle();
        assertEquals(SONGS, rows(activity));
        assertFalse(activity.getWindow().getDecorView().findViewById(R.id.refresh) instanceof ProgressBar);
    }

    @Test
    public void cancelMakesTheQueuedLoadACancelledOne() {
        // Cancel is sent before any load is queued; the load that follows still ends as cancelled,
        // with ERROR as its only broadcast.
        device.app.startService(new Intent(MANAGER + "action.CANCEL", null, device.app,
                Audio29999_PlaylistManager.class));
        load();
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio29999_PlaylistManager.readStatus(device.app));
    }

    @Test
    public void anUnreadableFileEndsTheLoadAsAnError() throws Exception {
        // The same truncated JSON as in the age test; loaded directly it gives PLAYLIST_NOT_LOADED
        // and status ERROR_LOADING, with no expansion.
        save("{\"timestamp\":");
        load();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio29999_PlaylistManager.readStatus(device.app));
    }

    /** Has the manager load the saved playlist, as the launch does. */
    private void load() {
        // Names the same file that save writes and that a launch saves.
        device.app.startService(new Intent(MANAGER + "action.LOAD", null, device.app,
                Audio29999_PlaylistManager.class)
                .putExtra("com.solbezo.childrensongs.PlaylistManager.extra.FILENAME", "Audio29999_playlist.json"));
        device.settle();
    }

    /**
     * A valid saved playlist with one ASSET entry titled "Saved song" and no current track
     * (currentIndex -1); only the timestamp varies.
     */
    private static String saved(long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"Audio29999/playlist_276112_62321_29999\","
                + "\"trackDuration\":0,\"currentIndex\":-1,\"removedEntries\":[],\"entries\":"
                + "[{\"source\":\"twinkle_twinkle.ogg\",\"title\":\"Saved song\",\"type\":\"ASSET\"}]}";
    }

    private void save(String json) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which overwrites any earlier file of that name in app
        // storage.
        try (FileOutputStream out = device.app.openFileOutput("Audio29999_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the adapter's rows in order as AudioItem titles.
     */
    private static List<String> rows(Audio29999 activity) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            titles.add(((AudioItem)activity.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
