/*
 * Keeps the audio cache's state for each source in a map that remembers insertion order, and
 * serialises it one way for both the private file and a Parcel. Getters never add entries: an
 * unknown source reads as a fresh empty item. Setters go through itemToSet, which adds the source
 * first. Only real status changes reach the listener. writeTo and readFrom must stay in step,
 * field by field.
 */
package com.solbezo.childrensongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: each source, in the order it came, with its cache item. Setting anything for
 * a source it does not hold adds that source; every status change goes to its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	* The map that stands for no cache yet.
	*/
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by source uri. The insertion order is the order in which writeTo saves entries and
	 * readFrom rebuilds them.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	/**
	 * Null until setListener is called. While it is null, status changes are stored but not
	 * reported.
	 */
	private CacheListener listener;

	/**
	* The source's item, added first when the map does not hold it.
	*/
	private CacheItem itemToSet(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		// An unknown source gets a new item that is not stored, so reading never grows the map.
		// For example, getStatus on an unknown source gives NONE while contains still says false.
		CacheItem item = items.get(uri);
		return (item != null)?item:CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solbezo.childrensongs/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		itemToSet(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, DownloadStatus status) {
		// Progress is set before status, so a listener told of the status change already sees the
		// new progress through getItem.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, DownloadStatus status) {
		CacheItem item = itemToSet(fromUri);
		// Setting the status a source already has is silent. For example, setting DOWNLOADING
		// twice reports only once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setLocalPath(String fromUri, String localPath) {
		itemToSet(fromUri).localPath = localPath;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		itemToSet(fromUri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	@Override
	public DownloadStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getLocalPath(String fromUri) {
		return getItem(fromUri).localPath;
	}

	@Override
	public String getFileName(String fromUri) {
		// An unknown source has the empty local path, which gives an empty name.
		return new File(getLocalPath(fromUri)).getName();
	}

	/**
	* The uri encoded whole is the file's name, so each source has its own file.
	*/
	@Override
	public String createFileName(String fromUri) {
		// Uri.encode escapes slashes and colons, so the whole uri becomes a single name directly
		// inside the cache directory.
		return new File(getCacheDirectory(), Uri.encode(fromUri)).getPath();
	}

	void writeTo(DataOutputStream out) throws IOException {
		// The layout is the entry count, then for each entry its uri, progress, status name, local
		// path and downloaded flag.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeUTF(item.localPath);
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// Reads as many entries as the leading count says; a count of zero or less gives an empty
		// map. Because itemToSet is used, a repeated uri overwrites its earlier entry.
		for (int count = in.readInt(); count > 0; count--) {
			// The new map has no listener, so filling it reports nothing.
			CacheItem item = map.itemToSet(in.readUTF());
			item.progress = in.readInt();
			item.status = DownloadStatus.valueOf(in.readUTF());
			item.localPath = in.readUTF();
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	* The parcel carries the same bytes as the saved file.
	*/
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The map is written to memory. The checked IOException is rethrown unchecked, since
		// writeToParcel cannot declare it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// Reads back the byte array that writeToParcel wrote. The listener is not carried
				// across.
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
