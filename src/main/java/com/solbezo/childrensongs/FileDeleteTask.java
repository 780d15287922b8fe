package com.solbezo.childrensongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and hands the outcome to its callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread, so the callback can change the service directly.
		callback.onDeleted(deleted);
	}
}
