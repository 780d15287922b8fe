/*
 * Reads one track, registers it in the media store as a ringtone, notification or alarm, copies
 * its bytes in, and makes it the system default for that type, all on the IntentService worker
 * thread. The extras give the item, the asset folder and a RingtoneManager type, which defaults to
 * ringtone. Each request ends in exactly one broadcast, the prefix plus RINGTONE_SET or ERROR.
 */
package com.solbezo.childrensongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the extra names and the result actions; senders and receivers must build
     * names from it the same way.
     */
    private static final String PREFIX = "com.solbezo.childrensongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure outcome, so any early exit or caught exception still broadcasts
        // ERROR.
        String result = "ERROR";

        // Asset items open by name under the folder extra, other items by their source as a file
        // path; a missing item extra throws inside this header and is caught below.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getSource())
                : new FileInputStream(item.getSource())) {
            String source = item.getSource();
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ?
                            Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Only the last segment is kept, e.g. songs/twinkle.ogg gives twinkle.ogg; its
            // extension drives the MIME guess, which is null for an unknown extension.
            String name = new File(source).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                    type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store refuses a path and places the file itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Before Android 10 the public folder is made here if absent, and the media store
                // gets the absolute target path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(path), values);
            }

            // A null URI means the insert was refused: no copy, no default change, result stays
            // ERROR.
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // Runs only after the stream is closed, so the default points at a complete file;
                // a SecurityException here ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // Receivers match only if their filter lists the default category too.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
