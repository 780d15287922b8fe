package com.solbezo.childrensongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads a source over HTTP to its local path, one intent at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for the source that is
 * downloading stops it; its partial file is deleted.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.solbezo.childrensongs.FileDownloader.action.CANCEL";

	/**
	* Sources cancelled by CANCEL intents, set on the main thread and read by the download loop.
	*/
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, on the main thread, so a running download sees it at once
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Marked before the intent is queued; the queued copy is then ignored in
			// onHandleIntent.
			cancelled.add(intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI"));
		}
		// super queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.solbezo.childrensongs.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.solbezo.childrensongs.extra.AUTOPLAY", false);
		File file = new File(toPath);
		// A cancel for a source still waiting in the queue is cleared here, so only a running
		// download can be cancelled.
		cancelled.remove(fromUri);
		// An existing file is reported DOWNLOADED without any fetch unless OVERWRITE is set.
		if (intent.getBooleanExtra("com.solbezo.childrensongs.extra.OVERWRITE", false) || !file.exists()) {
			String error = fetch(fromUri, file, intent.getStringExtra("com.solbezo.childrensongs.extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra("com.solbezo.childrensongs.extra.UNACCEPTABLE_MIME_TYPES"));
			// Checked before the error, so a cancelled download reports CANCELLED even if it also
			// failed; remove() also clears the mark.
			if (cancelled.remove(fromUri)) {
				file.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
				return;
			}
			if (error != null) {
				// With OVERWRITE, a failure also deletes the file that was there before.
				file.delete();
				sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.solbezo.childrensongs.extra.ERROR_MESSAGE", error));
				return;
			}
		}
		// AUTOPLAY is echoed back, also when the file already existed.
		sendBroadcast(broadcast("DOWNLOADED", fromUri)
				.putExtra("com.solbezo.childrensongs.extra.TO_PATH", toPath)
				.putExtra("com.solbezo.childrensongs.extra.AUTOPLAY", autoplay));
	}

	/**
	* Copies the source into the file until it ends or is cancelled.
	* @return null, or why the source could not be had
	*/
	private String fetch(String fromUri, File file, String accept, List<String> unacceptableTypes) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 2xx is accepted. HttpURLConnection has already followed same-protocol redirects
			// by default.
			if ((code < 200) || (code > 299)) {
				return getString(R.string.download_error_response, code, fromUri);
			}
			String type = connection.getContentType();
			// Only the media type before any parameters is compared, and the match is
			// case-sensitive; for example, "text/html; charset=utf-8" is matched as "text/html".
			if ((type != null) && (unacceptableTypes != null) && unacceptableTypes.contains(type.split(";")[0].trim())) {
				return getString(R.string.download_error_type, type, fromUri);
			}
			// Sent only after both checks pass, so a refused response goes straight to ERROR.
			sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.solbezo.childrensongs.extra.TO_PATH", file.getPath()));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is seen between reads of up to 8192 bytes; a read that blocks
				// delays it.
				while (!cancelled.contains(fromUri) && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// Also null when cancelled part way; the caller checks the cancel mark first.
			return null;
		} catch (IOException e) {
			// getMessage() may be null.
			return getString(R.string.download_error, fromUri, e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private Intent broadcast(String name, String fromUri) {
		Intent intent = new Intent("com.solbezo.childrensongs.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries FROM_URI, so receivers can tell which source it concerns.
		intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
		return intent;
	}
}
