/*
 * Checks the Track info dialog opened from a row's context menu: tags read for a bundled song,
 * station headers for a stream, the toast when a lookup fails, and what happens when the screen
 * turns or the progress dialog is cancelled during a lookup. RingtoneShareTest also uses the
 * static launch and pick helpers. launch writes a saved playlist before starting the activity, and
 * pick hands onContextItemSelected a menu item whose group chooses the action and whose id chooses
 * the row. trackInfo uses group 6, settles and returns the newest dialog.
 */
package com.solbezo.childrensongs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The row's "Track info". */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Device device = new Device();

    /** Launches on a saved playlist of a live stream (row 0) and a song whose asset is missing (row 1). */
    static Audio29999 launch(Device device, String stream) throws Exception {
        // The current timestamp makes the launch load this two-entry list rather than rebuild the
        // songs.
        try (FileOutputStream out = device.app.openFileOutput("Audio29999_playlist.json", 0)) {
            out.write(("{timestamp:" + System.currentTimeMillis() + ",id:'Audio29999/x',trackDuration:0,"
                    + "currentIndex:-1,removedEntries:[],entries:[{source:'" + stream
                    + "',title:'Radio',type:STREAM},{source:'gone.ogg',title:'Lost',type:ASSET}]}").getBytes());
        }
        return device.launch();
    }

    static void pick(Audio29999 activity, int group, int row) {
        // The item's id is the row, and the group id chooses the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Dialog trackInfo(Audio29999 activity, int row) {
        pick(activity, 6, row);
        device.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The field's text, or null when the field, its heading and its line are hidden. */
    private static String field(Dialog info, int text, int heading, int line) {
        // A field's heading, separator line and text must be shown or hidden together, or these
        // asserts fail.
        boolean shown = info.findViewById(heading).getVisibility() == View.VISIBLE;
        assertEquals(shown, info.findViewById(line).getVisibility() == View.VISIBLE);
        TextView view = info.findViewById(text);
        assertEquals(shown, view.getVisibility() == View.VISIBLE);
        return shown ? view.getText().toString() : null;
    }

    @Test
    public void songShowsItsTagsAndDescriptionUntilOk() throws Exception {
        // The transform names a file-descriptor source by its offset, so metadata can be
        // registered under the key the retriever sees for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String song;
        // Builds that same key from the asset's start offset.
        try (AssetFileDescriptor afd = device.app.getAssets().openFd("Audio29999/row_your_boat.ogg")) {
            song = "asset@" + afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_TITLE, "Row Row");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Traditional");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Rounds");

        // Row 1 is Row, Row, Row Your Boat; the dialog title comes from the tag, and fields with
        // no tag are hidden.
        Dialog info = trackInfo(device.launch(), 1);
        assertTrue(info.isShowing());
        assertEquals("Row Row", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Traditional", field(info, R.id.artist_text, R.id.artist_heading, R.id.artist_line));
        assertEquals("Rounds", field(info, R.id.album_text, R.id.album_heading, R.id.album_line));
        assertNull(field(info, R.id.year_text, R.id.year_heading, R.id.year_line));
        assertNull(field(info, R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line));
        assertEquals("A round about rowing gently down the stream.",
                field(info, R.id.description_text, R.id.description_heading, R.id.description_line));

        ((AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK and settling dismisses the dialog.
        device.settle();
        assertFalse(info.isShowing());
    }

    @Test
    public void streamShowsTheStationFromItsIcyHeaders() throws Exception {
        // Port 0 takes a free port; the handler answers with status 200, only the two icy headers
        // and no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Kids FM");
            exchange.getResponseHeaders().add("icy-description", "Songs all day");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The saved stream in row 0 points at the local server.
            Dialog info = trackInfo(launch(device, "http://127.0.0.1:" + server.getAddress().getPort() + "/"), 0);
            assertTrue(info.isShowing());
            assertEquals("Radio", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
            // Station name and description are joined by a newline in one field.
            assertEquals("Kids FM\nSongs all day",
                    field(info, R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line));
            assertNull(field(info, R.id.artist_text, R.id.artist_heading, R.id.artist_line));
            assertNull(field(info, R.id.description_text, R.id.description_heading, R.id.description_line));
        } finally {
            // Stopped at once, even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void missingAssetGivesTheErrorToast() throws Exception {
        // Row 1's asset gone.ogg is missing, so the progress dialog is closed and a toast names
        // the song's title.
        Dialog progress = trackInfo(launch(device, "http://stream.invalid/"), 1);
        assertFalse(progress.isShowing());
        assertEquals("Could not get the track info for Lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningTheScreenDuringASongsLookupWhileThePlaylistLoadsKeepsTheScreen() throws Exception {
        Audio29999 activity = device.launch();
        // AsyncTask work handed to this executor is dropped, so the lookup started next is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(activity, 6, 1);
        device.controller.recreate();
        Audio29999 turned = (Audio29999)device.controller.get();
        // Robolectric saves no managed dialogs: Android's restore would show this one here.
        turned.showDialog(3);
        device.settle();
        // After the dialog is shown again and the app settles, the lookup for row 1 ends with the
        // failure toast.
        assertEquals("Could not get the track info for Row, Row, Row Your Boat", ShadowToast.getTextOfLatestToast());
        // The three built songs are still listed after the turn.
        assertEquals(3, turned.getListAdapter().getCount());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        Audio29999 activity = device.launch();
        List<Runnable> background = new ArrayList<Runnable>();
        // Background work is collected rather than run, so it can run after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(activity, 6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        device.settle();
        // Running the held work after the cancel must neither open a new dialog nor show the
        // progress dialog again.
        background.forEach(Runnable::run);
        device.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
