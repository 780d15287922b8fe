package com.solbezo.childrensongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from the app's private file of the given name, then broadcasts it
 * as LOADED, or ERROR when the file could not be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same extra name is used by the saver.
		String filename = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
		AudioCacheMap cache = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no cache file yet, or an unreadable one: reported as ERROR
		}
		// The action ends in LOADED or ERROR, and the cache extra is present only with LOADED.
		Intent broadcast = new Intent("com.solbezo.childrensongs.AudioCacheLoader.broadcast." + ((cache != null)?"LOADED":"ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed back so a receiver can match the broadcast to its request.
		broadcast.putExtra("com.solbezo.childrensongs.extra.FILENAME", filename);
		if (cache != null) broadcast.putExtra("com.solbezo.childrensongs.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
