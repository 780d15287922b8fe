/*
 * Checks playback through the real Audio29999 activity and AudioService on a Device whose players
 * all last 4000 ms, over the launched three-song playlist. Taps, buttons, menu items and
 * context-menu groups go in; the service state, current index, title, time labels, icons and the
 * play/pause pair are checked after each settle. Every helper at the end runs its action then
 * Device.settle, and idle also advances the main looper's clock so songs reach their end.
 */
package com.solbezo.childrensongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback as Audio29999 and AudioService join it on the device helper, then the rules of the
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String TWINKLE = "Twinkle, Twinkle, Little Star";
    private static final String OLD_MAC = "Old MacDonald Had a Farm";

    private Device device;
    private Audio29999 activity;
    private AudioService service;

    /**
     * Each test starts with a new device, a launched activity and the audio service it binds.
     */
    @Before
    public void launch() {
        device = new Device();
        activity = device.launch();
        service = device.service(AudioService.class);
    }

    @Test
    public void tapPlaysRowAndButtonsPauseResumeAndStop() {
        tapRow(1);
        assertPlaying(1, "Row, Row, Row Your Boat");
        SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The 4000 ms player length shows as 0:04.
        assertEquals("0:04", text(R.id.time_total));
        // 1500 ms moves the bar past 1000 and the label to 0:01, as 1500 / 1000 truncates to 1
        // second.
        idle(1500);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertNotPlaying(PlayerState.Paused, "Row, Row, Row Your Boat");
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks each 500 ms: hidden, shown, hidden.
        for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            idle(500);
            assertEquals(visibility, time.getVisibility());
        }
        click(R.id.play);
        assertPlaying(1, "Row, Row, Row Your Boat");
        assertEquals(View.VISIBLE, time.getVisibility());
        // Resuming keeps the position reached before the pause.
        assertTrue(service.getPosition() >= 1000);

        // A play intent without a track index resumes the paused track too.
        click(R.id.pause);
        activity.startService(new Intent(service.playAction(), null, activity, AudioService.class));
        device.settle();
        assertPlaying(1, "Row, Row, Row Your Boat");
        assertTrue(service.getPosition() >= 1000);

        // Stop clears the title and sets the time label back to 0:00.
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.settle();
        assertNotPlaying(PlayerState.Stopped, "");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevNextAndSeekGoThroughServiceOnlyForThisPlaylist() {
        tapRow(1);
        click(R.id.next);
        assertPlaying(2, OLD_MAC);
        click(R.id.prev);
        // Two prevs from 2 reach 0, so each prev moves one row.
        click(R.id.prev);
        assertPlaying(0, TWINKLE);

        SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 3000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        device.settle();
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(service.getPosition() >= 3000);

        // With another playlist in the service only the selection moves, from the last to the first.
        Playlist other = new Playlist("x/y", new ArrayList<AudioItem>(), null, null, null, 0);
        service.setPlaylist(other);
        click(R.id.prev);
        // Prev at index 0 wraps to the last index, 2, and next from 2 wraps to 0.
        assertEquals(2, activity.playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals(0, activity.playlist.getCurrentIndex());
        assertEquals(TWINKLE, service.getTitle());
    }

    @Test
    public void modesFromIndicatorBoxesAndMenuReachServicePrefsAndImages() throws Exception {
        // The preferences file and keys in which the activity keeps the modes.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.solbezo.childrensongs.AudioActivity", Context.MODE_PRIVATE);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] images = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        // Each box click steps repeat: one track, all tracks, off; toast, service, preference and
        // icon must agree.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(images[i], image(R.id.indicator_repeat));
        }
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));

        // Menu items set a mode directly rather than stepping it.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));

        // A bare internal MenuBuilder, built by reflection, lets the test create and prepare the
        // options menu and read its check marks.
        Menu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.MenuBuilder").asSubclass(Menu.class),
                ClassParameter.from(Context.class, activity));
        activity.onCreatePanelMenu(0, menu);
        // Prepare runs after create, as the framework orders it; the check marks come from it.
        activity.onPreparePanel(0, null, menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void endOfSongFollowsRepeatAndShuffle() {
        // Shuffled, play without a current track starts the play order, which plays each song once.
        click(R.id.indicator_shuffle_box);
        click(R.id.play);
        // Three distinct indices after three songs means the order played none twice.
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            assertEquals(PlayerState.Playing, service.getState());
            played.add(service.getPlaylist().getCurrentIndex());
            // 4100 ms passes the 4000 ms end, so the next song starts.
            idle(4100);
        }
        assertEquals(3, played.size());
        // With repeat off the service stops after the last song of the order.
        assertNotPlaying(PlayerState.Stopped, "");

        // Shuffle off again: from row 1 the songs go on in order to 2, then stop.
        click(R.id.indicator_shuffle_box);
        tapRow(1);
        idle(4100);
        assertPlaying(2, OLD_MAC);
        idle(4100);
        assertNotPlaying(PlayerState.Stopped, "");

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(2);
        idle(4100);
        assertPlaying(2, OLD_MAC);
        // Repeat one restarts row 2 at its end, so the position is back under 1000 ms.
        assertTrue(service.getPosition() < 1000);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Repeat all switched on mid-song sends the end of the last row to row 0.
        idle(4100);
        assertPlaying(0, TWINKLE);
    }

    @Test
    public void contextMenuPlaysPausesResumesRestartsAndStopsPlayingRow() {
        context(14, 0);
        assertPlaying(0, TWINKLE);
        idle(1500);
        // Row 1 is not playing, so its menu has group 14 but not group 16.
        assertNull(contextItem(activity, 16, 1));
        assertNotNull(contextItem(activity, 14, 1));
        context(16, 0);
        assertNotPlaying(PlayerState.Paused, TWINKLE);
        context(15, 0);
        assertPlaying(0, TWINKLE);
        assertTrue(service.getPosition() >= 1000);
        context(18, 0);
        // Restart brings the position under 500 ms and the label to 0:00.
        assertTrue(service.getPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
        context(17, 0);
        assertNotPlaying(PlayerState.Stopped, "");
    }

    @Test
    public void gotoCurrentSongSelectsThePlayingRow() {
        tapRow(2);
        // Moves the selection away first, so going to the current song must bring it back to 2
        // without a toast.
        activity.getListView().setSelection(0);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, activity.getListView().getSelectedItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void failingSourceShowsItsErrorAsTitle() {
        String path = "/missing/song.ogg";
        // Any player given this path throws when the source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("gone"));
        // Added straight to the activity's playlist, as row 3.
        activity.playlist.getEntries().add(new AudioItem(path, "Lost", "", "", "", "", TrackType.FILE));
        tapRow(3);
        // The service stops and shows "Unable to play" with the item's title in place of the track
        // title.
        assertNotPlaying(PlayerState.Stopped, "Unable to play Lost");

        // An error while playing takes the same way out.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
            // Every new player reports an error 1000 ms in, before its 4000 ms end.
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        tapRow(0);
        // 1500 ms passes the scheduled error.
        idle(1500);
        assertNotPlaying(PlayerState.Stopped, "Unable to play " + TWINKLE);
    }

    private void assertPlaying(int index, String title) {
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        // While playing, pause replaces play; assertNotPlaying expects the reverse.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void assertNotPlaying(PlayerState state, String title) {
        assertEquals(state, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void tapRow(int position) {
        // No view is passed; the position serves as both position and id.
        activity.getListView().performItemClick(null, position, position);
        device.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    /** The item of this group in the context menu that the activity builds for the row, or null. */
    static MenuItem contextItem(Audio29999 activity, int group, int row) {
        // Builds the internal ContextMenuBuilder through the activity's class loader so the
        // activity fills a real menu.
        ContextMenu menu = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                activity.getClassLoader(), "com.android.internal.view.menu.ContextMenuBuilder").asSubclass(
                ContextMenu.class), ClassParameter.from(Context.class, activity));
        // The menu info names the row as position and id, as a long press on it would.
        activity.onCreateContextMenu(menu, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group wins; a group the activity left out gives null.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void context(int group, int position) {
        MenuItem item = contextItem(activity, group, position);
        assertNotNull("group " + group + " on row " + position, item);
        // The return value is not checked here; the asserts after the settle check the effect.
        activity.onContextItemSelected(item);
        device.settle();
    }

    private void idle(long millis) {
        // Moves the main looper's clock on, running whatever falls due, then settles the services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.settle();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
