/*
 * Checks the row context-menu actions that set a song as the ringtone, notification or alarm
 * sound, and the share action, under Robolectric. The sound tests pick a menu group through
 * TrackInfoTest.pick and let the work finish with settle. They then read the last broadcast and
 * the MediaStore entry behind the new default URI. Refusals come as toasts and depend on the
 * storage state, the track type and the phone type; sharing is checked from a row and from the
 * action bar's share item.
 */
package com.solbezo.childrensongs;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/** Ringtone, notification and alarm sound; share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix of the result broadcasts this file checks, RINGTONE_SET and ERROR.
     */
    private static final String RESULT = "com.solbezo.childrensongs.SetRingtoneService.";
    private final Device device = new Device();

    /**
     * Action of the newest broadcast the app sent; with none sent, get(-1) throws.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void eachSoundTypeCopiesTheSongAndBecomesTheDefault() throws Exception {
        // Storage must be mounted, or setting a sound is refused, as the next test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio29999 activity = device.launch();
        String[] songs = device.app.getResources().getStringArray(R.array.Audio29999_track_files);
        // Parallel arrays indexed by i: group i+1 sets sound type types[i], whose copy must land
        // in folders[i] with column flags[i] set to 1.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Row i is the i-th song, so the copied bytes are compared with the asset songs[i].
            TrackInfoTest.pick(activity, i + 1, i);
            device.settle();
            assertEquals(RESULT + "RINGTONE_SET", lastBroadcast());
            try (Cursor entry = device.app.getContentResolver().query(getActualDefaultRingtoneUri(device.app,
                    types[i]), new String[] {AudioColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                File file = new File(entry.getString(0));
                // The copy sits directly in the standard folder for its sound type on external
                // storage.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertArrayEquals(device.app.getAssets().open("Audio29999/" + songs[i]).readAllBytes(),
                        Files.readAllBytes(file.toPath()));
                assertEquals(1, entry.getInt(1));
            }
        }
    }

    @Test
    public void refusesWithoutStorageForAStreamAndARingtoneWithoutPhone() throws Exception {
        // Row 0 is the stream and row 1 a song whose asset is missing; storage is not mounted yet.
        Audio29999 activity = TrackInfoTest.launch(device, "http://stream.invalid/");
        // With no storage, the alarm sound is refused first.
        TrackInfoTest.pick(activity, 3, 1);
        assertEquals("The alarm sound can't be set without external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, a stream is still refused as the notification sound.
        TrackInfoTest.pick(activity, 2, 0);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager)device.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, a ringtone is refused; after settle, the last broadcast shows that no
        // result was sent.
        TrackInfoTest.pick(activity, 1, 1);
        assertEquals("A device without a phone can't set a ringtone", ShadowToast.getTextOfLatestToast());
        device.settle();
        assertFalse(lastBroadcast().startsWith(RESULT));
        // A notification sound needs no phone; the song's missing asset makes the service fail.
        TrackInfoTest.pick(activity, 2, 1);
        device.settle();
        // Sent once the service tried to copy the missing asset and failed.
        assertEquals(RESULT + "ERROR", lastBroadcast());
    }

    @Test
    public void shareSendsTheSongOrWhatIsPlaying() throws Exception {
        Audio29999 activity = device.launch();
        // Group 4 shares row 1, and the text names that song.
        TrackInfoTest.pick(activity, 4, 1);
        Intent sent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Row, Row, Row Your Boat", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Before any row is played, the share item shares the app's name.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Children's Songs",
                shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The action bar's provider keeps its intent in the library's model of its history file.
        Method model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        // Reflection reads the intent the share provider holds, so the check covers what the
        // action bar itself would send.
        model.setAccessible(true);
        Object history = model.invoke(null, activity, "share_history.xml");
        Method intent = history.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        assertEquals("Listening to Children's Songs",
                ((Intent)intent.invoke(history)).getStringExtra(Intent.EXTRA_TEXT));
        // Clicking row 2 plays that song; after settle, share names it.
        activity.getListView().performItemClick(null, 2, 2);
        device.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Old MacDonald Had a Farm",
                shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
