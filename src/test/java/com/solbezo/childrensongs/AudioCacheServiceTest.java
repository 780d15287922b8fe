/*
 * Drives AudioCacheService end to end under Robolectric against a JDK HttpServer on a free
 * loopback port that serves a short audio body, an endless slow stream, an HTML page and a 404. A
 * receiver records every cache broadcast, and heard() turns them into short names to compare. Each
 * test starts the service by intent or picks a row's context-menu item, lets Device settle or
 * dispatch the work, then checks the broadcast order, the file on disk, the stored entries and the
 * row mark. The save and load test swaps in a new Device so a fresh service reads the cache back.
 */
package com.solbezo.childrensongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The audio cache service against an HTTP server on 127.0.0.1: downloads, cancel, delete and the
 * saved cache, through its intents and through the list's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, extra and broadcast name exchanged with the cache service.
     */
    private static final String X = "com.solbezo.childrensongs.";
    /**
     * Served by /song.ogg and repeated by /slow; a finished download must equal it byte for byte.
     */
    private static final byte[] SONG = "OggS, a song's bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<Intent>();
    private HttpServer server;
    private String song, slow, page, missing;
    private Device device = new Device();
    /**
     * Taken from the device so that started intents and bindService reach this same instance.
     */
    private AudioCacheService cache = device.service(AudioCacheService.class);
    private Audio29999 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/ogg");
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared 4 bytes are exactly the length of the page body, so the whole page
            // arrives and only its type is wrong.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("<p/>".getBytes());
            ex.close();
        });
        server.createContext("/slow", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/ogg");
            // Length 0 sends the body with no declared end; 500 pieces 20 ms apart last about ten
            // seconds, long enough to cancel mid-download.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(SONG);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A pool lets /slow keep streaming while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.ogg";
        slow = base + "/slow";
        page = base + "/page";
        // No context is registered for this path, so the server answers 404.
        missing = base + "/missing.ogg";

        IntentFilter filter = new IntentFilter();
        // The receiver hears only the names listed here, and only with the default category added.
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Not exported, so only broadcasts from inside the app reach the list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Frees the port and cuts the slow stream before the next test.
        server.stop(0);
    }

    /** What was broadcast since the last call: each name, with its status where it has one. */
    private List<String> heard() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(X + "extra.STATUS");
            // Keeps the text after the last dot, e.g. STATUS_CHANGE with status QUEUED becomes
            // "STATUS_CHANGE QUEUED".
            names.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        // Clearing makes each call report only what came since the previous one.
        heard.clear();
        return names;
    }

    /** Launches the app on a saved playlist of these remote tracks. */
    private void launch(String... sources) throws Exception {
        // Written to the file the app reads at start; each source serves as both its item's source
        // and title.
        PlaylistFile file = new PlaylistFile();
        file.id = "Audio29999/remote";
        for (String source : sources) {
            file.entries.add(new AudioItem(source, source, null, null, null, null, TrackType.REMOTE));
        }
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio29999_playlist.json", 0))) {
            file.writeTo(out);
        }
        activity = device.launch();
        // Fails early if the shown list is not the saved playlist.
        assertEquals(sources.length, activity.getListAdapter().getCount());
    }

    private void menu(int group, int row) {
        assertTrue(activity.onContextItemSelected(PlaybackTest.contextItem(activity, group, row)));
    }

    private CharSequence mark(int row) {
        return ((TextView)activity.getListAdapter().getView(row, null, activity.getListView())
                .findViewById(R.id.row_mark)).getText();
    }

    private void start(String action, String source) {
        // The action is the prefix plus AudioCache.action. plus the verb; the track goes in the
        // FROM_URI extra.
        app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", source));
    }

    private static String entries(AudioCacheStore store, String... sources) {
        StringBuilder text = new StringBuilder();
        for (String source : sources) {
            CacheItem item = store.getItem(source);
            // One line per source with progress, status, local path and downloaded flag, so two
            // stores compare as text.
            text.append(String.format("%s %d %s %s %b%n", source, item.progress, item.status, item.localPath, item.downloaded));
        }
        return text.toString();
    }

    @Test
    public void menuDownloadsMarksRestartsAndDeletesATrack() throws Exception {
        launch(song);
        assertEquals("", mark(0));

        menu(12, 0); // download only
        device.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard());
        File file = new File(cache.getLocalPath(song));
        // The file must sit directly in the service's cache directory.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(song));
        assertEquals(activity.getString(R.string.cached_track), mark(0));

        // Once cached, the row's menu leaves out group 11.
        assertNull(PlaybackTest.contextItem(activity, 11, 0));
        start("DOWNLOAD", song); // it is cached already
        device.settle();
        // A repeat download only reports READY and ALREADY_IN_CACHE, with no DOWNLOADING.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard());

        menu(19, 0); // delete from cache
        device.settle();
        assertEquals(Arrays.asList("DELETED"), heard());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(song));
        assertEquals("", mark(0));

        menu(11, 0); // download and play
        device.settle();
        assertEquals(activity.getString(R.string.current_track), mark(0));
        assertEquals(PlayerState.Playing, activity.audioService.getState());
        // A saved progress of 1234 ms lets the restart below be seen setting it to 0.
        cache.setProgress(song, 1234);
        menu(18, 0); // restart
        device.settle();
        assertEquals(0, cache.getItem(song).progress);
    }

    @Test
    public void menuCancelsASlowDownload() throws Exception {
        launch(song, slow);
        menu(12, 1);
        // The download runs on the downloader's own thread meanwhile.
        device.dispatch();
        // Polls up to 500 times, 10 ms apart, about five seconds, for the download thread to reach
        // DOWNLOADING; each dispatch delivers pending broadcasts.
        for (int i = 0; i < 500 && cache.getStatus(slow) != DownloadStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            device.dispatch();
        }
        assertEquals(DownloadStatus.DOWNLOADING, cache.getStatus(slow));
        // The partial file already exists while the download runs.
        assertTrue(new File(cache.getLocalPath(slow)).exists());

        menu(13, 1); // cancel download
        device.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE CANCELLED"), heard());
        // Cancelling removes the partial file, and no DOWNLOADED follows CANCELLED.
        assertFalse(new File(cache.getLocalPath(slow)).exists());
        assertFalse(cache.isDownloaded(slow));
    }

    @Test
    public void anUnacceptableTypeAndAMissingFileEndInErrorWithAMessage() {
        // Each pair is a URL and the text the ERROR broadcast's extras must contain.
        for (String[] answer : new String[][] {{page, "Not an audio file (text/html; charset=utf-8)"},
                {missing, "The server answered 404"}}) {
            start("DOWNLOAD", answer[0]);
            device.settle();
            // Taken first, because heard() below empties the list.
            Intent error = heard.get(heard.size() - 1);
            assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), heard());
            // The extras' text doubles as the failure message.
            assertTrue(String.valueOf(error.getExtras()), String.valueOf(error.getExtras()).contains(answer[1]));
            assertEquals(DownloadStatus.ERROR, cache.getStatus(answer[0]));
            assertFalse(new File(cache.getLocalPath(answer[0])).exists());
        }
    }

    @Test
    public void intentsDownloadSaveLoadInANewServiceAndDelete() throws Exception {
        // One good and one missing track give the saved cache a DOWNLOADED entry and an ERROR
        // entry.
        start("DOWNLOAD", song);
        start("DOWNLOAD", missing);
        device.settle();
        // A progress of 4321 must survive saving and loading.
        cache.setProgress(song, 4321);
        assertTrue(cache.isDownloaded(song));
        String saved = entries(cache, song, missing);

        app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        device.settle();
        assertTrue(heard().contains("SAVED"));

        // A new device builds a new service instance, empty until LOAD_CACHE.
        device = new Device();
        AudioCacheService loaded = device.service(AudioCacheService.class);
        assertEquals("", entries(loaded).trim());
        app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        device.settle();
        assertEquals(Arrays.asList("LOADED"), heard());
        // The loaded entries must match, line for line, what the first service held before saving.
        assertEquals(saved, entries(loaded, song, missing));

        start("DELETE", song);
        device.settle();
        // The delete reaches the new service, which sends READY then DELETED and removes the file
        // at the same path.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), heard());
        assertFalse(new File(cache.getLocalPath(song)).exists());
        assertFalse(loaded.isDownloaded(song));
    }

    @Test
    public void theCacheTravelsWholeInAParcel() {
        // No service here: only the map is written to a parcel and read back.
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressAndStatus(song, 77, DownloadStatus.DOWNLOADED);
        map.setLocalPath(song, map.createFileName(song));
        map.setDownloaded(song, true);
        map.setStatus(slow, DownloadStatus.CANCELLED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds so the reader starts at the first byte written.
        parcel.setDataPosition(0);
        // page was never set, so the comparison also covers a source the map does not hold.
        assertEquals(entries(map, song, slow, page),
                entries(AudioCacheMap.CREATOR.createFromParcel(parcel), song, slow, page));
    }
}
