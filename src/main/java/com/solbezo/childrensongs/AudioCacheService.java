/*
 * Keeps the app's catalogue of downloaded audio files in a bound or started Android service, and
 * coordinates the helper services that download files, save the catalogue and load it back.
 * Commands come in as start intents or direct calls and are passed to separate helper services.
 * Those helpers report back through three broadcast receivers registered in onCreate. The
 * receivers update the shared cache and re-broadcast the outcome under this service's own actions.
 * The saving, loading and queued file names link these steps so that a pending load waits until
 * the current catalogue has been saved, and repeated requests for a file already in progress are
 * dropped.
 */
package com.solbezo.childrensongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	* Name of the file to store the cache on.
	*/
	static final String FILENAME = "com.solbezo.childrensongs_cache.dat";

	/**
	* Map of cached files.
	*/
	AudioCacheStore cache;

	/**
	 * Stored by setListener; the cache map itself gets its own listener in onCreate and after each
	 * load.
	 */
	CacheListener listener;

	private final Handler handler = new Handler();

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set when a save or load helper is started and cleared when its receiver gets a matching
	 * result; the name fields are what the receivers compare incoming file names against.
	 */
	boolean saving;
	String savingName;
	boolean loading;
	String loadingName;
	/**
	 * File the currently held catalogue came from, set only when a load completes; empty means
	 * nothing has been loaded yet, so queueLoad can load at once and onDestroy has nothing to save
	 * back.
	 */
	String queuedSaveName = "";
	/**
	 * A load waiting for the save of queuedSaveName to finish; the saver receiver starts it on any
	 * save outcome.
	 */
	String queuedLoadName = "";

	public AudioCacheService() {
		cache = new AudioCacheMap();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// The constructor already created a map, but a missing cache or the EMPTY one is replaced
		// so every delegating method below has a real store to write to.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheMapListener(this));
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solbezo.childrensongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solbezo.childrensongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.solbezo.childrensongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solbezo.childrensongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			// The helper services report through these broadcasts, so the receivers must be
			// registered before any download, save or load is started.
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solbezo.childrensongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.solbezo.childrensongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.solbezo.childrensongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Resetting the in-progress names to "" lets the first save or load for any real
				// file pass the duplicate check in startSaving and loadCache.
				saving = false;
				savingName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solbezo.childrensongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.solbezo.childrensongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.solbezo.childrensongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingName = "";
			}
		}
	}

	/**
	 * On Android 13 and later a runtime receiver must declare whether it is exported;
	 * RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by other apps.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingName = "";
		}
		// Writes the last-loaded catalogue back to its file before the cache is dropped; this has
		// to come before cache is set to null because startSaving does nothing without a cache.
		// With nothing loaded, queuedSaveName is "" and no save starts.
		startSaving(queuedSaveName);
		// Detaching the listener stops the map from calling back into this service after it has
		// been destroyed.
		if (cache != null) cache.setListener(null);
		cache = null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.solbezo.childrensongs.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("com.solbezo.childrensongs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				filename = FILENAME;
			}
			startSaving(filename);
		} else if (action.equals("com.solbezo.childrensongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				filename = FILENAME;
			}
			loadCache(filename);
		} else if (action.equals("com.solbezo.childrensongs.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.solbezo.childrensongs.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.solbezo.childrensongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.solbezo.childrensongs.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if (action.equals("com.solbezo.childrensongs.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
			deleteItem(uri);
		}
		// START_NOT_STICKY: after the process is killed, the system does not restart the service
		// unless new intents are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * The whole map travels to the saver service as a parcelable extra. A second request for the
	 * file already being saved is dropped until the saver receiver clears savingName.
	 */
	private void startSaving(String filename) {
		if ((filename != null) && (filename.length() > 0) &&
				(cache != null) &&
				!filename.equals(savingName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.solbezo.childrensongs.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.solbezo.childrensongs.extra.FILENAME", filename);
			saving = true;
			savingName = filename;
			startService(intent);
		}
	}

	/**
	 * The store methods below forward to the current cache and return empty or default values once
	 * onDestroy has cleared it.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return (cache != null)?cache.getItem(uri):CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null)?cache.getCacheDirectory():"";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setProgressAndStatus(String fromUri, int progress, DownloadStatus status) {
		if (cache != null) cache.setProgressAndStatus(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, DownloadStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setLocalPath(String fromUri, String localPath) {
		if (cache != null) cache.setLocalPath(fromUri, localPath);
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) cache.setDownloaded(fromUri, downloaded);
	}

	@Override
	public final boolean contains(String fromUri) {
		return (cache != null)?cache.contains(fromUri):false;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		return (cache != null)?cache.isDownloaded(fromUri):false;
	}

	@Override
	public final DownloadStatus getStatus(String fromUri) {
		return (cache != null)?cache.getStatus(fromUri):DownloadStatus.NONE;
	}

	@Override
	public final String getLocalPath(String fromUri) {
		return (cache != null)?cache.getLocalPath(fromUri):"";
	}

	@Override
	public final String getFileName(String fromUri) {
		return (cache != null)?cache.getFileName(fromUri):"";
	}

	@Override
	public final String createFileName(String fromUri) {
		return (cache != null)?cache.createFileName(fromUri):"";
	}

	/**
	 * Returns true when the file was either found in the cache or handed to the downloader, and
	 * false for an empty URI, a missing cache, or an uncached file while the network is down.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		boolean result = false;
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// The entry is only reused if its file is still on disk. For example, a URI marked
			// downloaded whose file has been deleted skips this block, leaves result false, and
			// falls through to a fresh download.
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String filename = cache.getLocalPath(fromUri);
				if (new File(filename).exists()) {
					cache.setStatus(fromUri, DownloadStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
					intent.putExtra("com.solbezo.childrensongs.extra.TO_PATH", filename);
					intent.putExtra("com.solbezo.childrensongs.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					result = true;
				}
			}
			// Not cached yet, or the cached file is missing: download it
			if (!result && NetworkUtils.isNetworkAvailable()) {
				// The entry gets a status and a local path before the downloader starts, so the
				// downloader receiver's contains check succeeds when progress broadcasts arrive.
				cache.setStatus(fromUri, DownloadStatus.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();
				String filename = cache.createFileName(fromUri);
				cache.setLocalPath(fromUri, filename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
				intent.putExtra("com.solbezo.childrensongs.extra.TO_PATH", cache.getLocalPath(fromUri));
				intent.putExtra("com.solbezo.childrensongs.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.solbezo.childrensongs.extra.AUTOPLAY", autoplay);
				// OVERWRITE is always false toward the downloader, whatever the caller asked for;
				// the caller's overwrite flag only decides whether the cached copy is skipped
				// above.
				intent.putExtra("com.solbezo.childrensongs.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				// A text/html response is refused, which keeps an error page from being stored as
				// an audio file.
				intent.putStringArrayListExtra("com.solbezo.childrensongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				result = true;
			}
		}
		return result;
	}

	/**
	 * When a catalogue is already held, it is saved to its own file first and the new file is
	 * loaded once the saver reports back. Example: with "a.dat" loaded, queueLoad("b.dat") sets
	 * queuedLoadName to "b.dat" and saves "a.dat"; the SAVED broadcast then starts loading
	 * "b.dat". Asking for the file already held only clears any pending load.
	 */
	public final void queueLoad(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if ((queuedSaveName == null) || (queuedSaveName.length() == 0)) {
				// Load immediately
				loadCache(filename);
			} else if (!filename.equals(queuedSaveName)) {
				queuedLoadName = filename;
				startSaving(queuedSaveName);
            } else {
                queuedLoadName = "";
            }
		}
	}

	/**
	 * A load of the file already being loaded is dropped. The actual catalogue arrives later in
	 * the loader receiver, which replaces cache.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0) &&
				(cache != null) &&
				!filename.equals(loadingName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.solbezo.childrensongs.extra.FILENAME", filename);
			loading = true;
			loadingName = filename;
			startService(intent);
			if (filename.equals(queuedLoadName)) {
				queuedLoadName = "";
			}
		}
	}

	/**
	 * A cancel is sent only while the status is DOWNLOADING; the downloader reports the outcome
	 * through its CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri) {
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			DownloadStatus status = cache.getStatus(fromUri);
			if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
				Intent intent = new Intent("com.solbezo.childrensongs.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the entry is marked downloaded, even when the file is removed later on
	 * the FileDeleteTask. If the file is already gone, the entry is reset straight away to not
	 * downloaded and READY.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean result = false;
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (cache.isDownloaded(fromUri)) {
				String filename = cache.getLocalPath(fromUri);
				if ((filename != null) && (filename.length() > 0)) { 
					if (new File(filename).exists()) {
						FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUri, filename));
						task.execute(filename);
					} else { // file does not exist
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, DownloadStatus.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * The broadcast helpers below re-announce helper results under this service's own AudioCache
	 * actions with the default category, so other parts of the app only listen to this service.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.solbezo.childrensongs.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.solbezo.childrensongs.extra.TO_PATH", toPath);
		intent.putExtra("com.solbezo.childrensongs.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FILENAME", toPath);
		sendBroadcast(intent);
	}

	final void broadcastStatus(String fromUri, DownloadStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.STATUS", status.name());
		intent.putExtra("com.solbezo.childrensongs.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.solbezo.childrensongs.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FILE", message);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.solbezo.childrensongs.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.solbezo.childrensongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbezo.childrensongs.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Updates cache entries from the downloader's broadcasts; URIs that are empty or not in the
	 * cache are ignored, so reports for entries removed meanwhile have no effect.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbezo.childrensongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0)) {
					if (service.cache.contains(fileUrl)) {
						String filePath = intent.getStringExtra("com.solbezo.childrensongs.extra.TO_PATH");
						service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADING);
						service.broadcastDownloading(fileUrl, filePath);
					}
				}
			}

			// The downloader reports a finished file both as downloaded and with status
			// DOWNLOADED, and passes on the autoplay flag it was started with so a listener can
			// start playback.
			if ("com.solbezo.childrensongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0)) {
					if (service.cache.contains(fileUrl)) {
						String filePath = intent.getStringExtra("com.solbezo.childrensongs.extra.TO_PATH");
						service.cache.setDownloaded(fileUrl, true);
						service.cache.setStatus(fileUrl, DownloadStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.solbezo.childrensongs.extra.AUTOPLAY", false);

						service.broadcastDownloaded(fileUrl, filePath, autoPlay);
					}
				}
			} else if ("com.solbezo.childrensongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0)) {
					if (service.cache.contains(fileUrl)) {
						service.cache.setStatus(fileUrl, DownloadStatus.CANCELLED);
					}
				}
			} else if ("com.solbezo.childrensongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.solbezo.childrensongs.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0)) {
					if (service.cache.contains(fileUrl)) {
						service.cache.setStatus(fileUrl, DownloadStatus.ERROR);

						// A non-empty downloader message is broadcast in place of the generic
						// error; otherwise the error carries an empty FILE extra.
						String message = intent.getStringExtra("com.solbezo.childrensongs.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
							service.broadcastFileError(message);
						else
							service.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Only results whose file name matches savingName count; results for an earlier save are
	 * ignored. Each of the three outcomes frees the saving slot and then starts any load that
	 * queueLoad deferred, so a failed or cancelled save still lets the load go ahead.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbezo.childrensongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
				if ((cachefileName != null) && (cachefileName.equals(service.savingName))) {
					service.broadcastSaved(cachefileName);

					service.saving = false;
					service.savingName = "";
					// The slot is cleared before loadCache runs, so the next save request is not
					// blocked by the finished one.
					if ((service.queuedLoadName != null) && (service.queuedLoadName.length() > 0)) {
						service.loadCache(service.queuedLoadName);
						service.queuedLoadName = "";
					}
				}
			} else if ("com.solbezo.childrensongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
				if ((cachefileName != null) && (cachefileName.equals(service.savingName))) {
					service.broadcastCancelled(cachefileName);

					service.saving = false;
					service.savingName = "";
					if ((service.queuedLoadName != null) && (service.queuedLoadName.length() > 0)) {
						service.loadCache(service.queuedLoadName);
						service.queuedLoadName = "";
					}
				}
			} else if ("com.solbezo.childrensongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
				if ((cachefileName != null) && (cachefileName.equals(service.savingName))) {
					service.broadcastError();

					service.saving = false;
					service.savingName = "";
					if ((service.queuedLoadName != null) && (service.queuedLoadName.length() > 0)) {
						service.loadCache(service.queuedLoadName);
						service.queuedLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results for the file named in loadingName; the in-progress state is cleared on every
	 * outcome, so the same file can be requested again.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbezo.childrensongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
				if (cachefileName != null && cachefileName.equals(service.loadingName)) {
					// Remembering the loaded file name makes it the target of the save-back in
					// queueLoad and onDestroy.
					service.queuedSaveName = cachefileName;

					// The loaded map replaces the whole cache, so all entries held before are
					// dropped; a listener is attached next so changes in the new map are reported.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("com.solbezo.childrensongs.extra.AUDIO_CACHE");

					if (cachefileName.equals(service.queuedLoadName)) {
						service.queuedLoadName = "";
					}
					service.cache.setListener(new CacheLoadListener(this));
					service.broadcastLoaded(cachefileName);

					service.loading = false;
					service.loadingName = "";
				}
			}
			else if ("com.solbezo.childrensongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
				if (cachefileName != null && cachefileName.equals(service.loadingName)) {
					service.broadcastCancelled(cachefileName);

					service.loading = false;
					service.loadingName = "";
				}
			}
			else if ("com.solbezo.childrensongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	            String cachefileName = intent.getStringExtra("com.solbezo.childrensongs.extra.FILENAME");
	            if (cachefileName != null && cachefileName.equals(service.loadingName)) {
	                service.broadcastError();

	                service.loading = false;
	                service.loadingName = "";
	            }
	        }
		}
	}
}
