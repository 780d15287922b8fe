package com.solbezo.childrensongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to the app's private file of the given name, then
 * broadcasts SAVED, or ERROR when the file could not be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
		// The intent must carry the cache, or writeTo fails with a NullPointerException rather
		// than reporting ERROR.
		AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.solbezo.childrensongs.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file whole.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				cache.writeTo(out);
			} finally {
				// close() flushes the buffer, so a failed final write is still reported as ERROR.
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		// Only the file name goes back, not the cache.
		Intent broadcast = new Intent("com.solbezo.childrensongs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solbezo.childrensongs.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
