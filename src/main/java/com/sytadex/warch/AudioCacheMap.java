/*
 * Maps a file name to its CacheItem (file path, downloaded flag, progress and status) in one
 * HashMap. Lookups never add entries; every setter creates the entry first through item(). Only
 * status changes reach the single optional listener. As a Parcelable, the whole map is written as
 * one Serializable and read back into a new AudioCacheMap.
 */
package com.sytadex.warch;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore AudioCacheService keeps. Setting a value for an unknown name adds its entry.
 * It travels to AudioCacheSaver and back from AudioCacheLoader as a Parcelable; the saver writes
 * its entries to a file. Downloads go to the app's folder on external storage.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by file name. AudioCacheSaver writes this map directly.
	 */
	final HashMap<String, CacheItem> items;
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		// The given map is used as it is, not copied.
		this.items = items;
	}

	/**
	 * Lookup for setters: it stores an empty item for an unknown name.
	 */
	private CacheItem item(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fileName, item);
		}
		return item;
	}

	// Matches a file name or the path of an entry's file.
	@Override
	public boolean contains(String filePath) {
		// Given entry "a.mp3" with path "/x/a.mp3", both "a.mp3" (by key) and "/x/a.mp3" (by path)
		// match. getFileName gives an empty name when no path matches.
		return items.containsKey(filePath) || getFileName(filePath).length() > 0;
	}

	@Override
	public String getFileName(String filePath) {
		// Linear scan; with several equal paths, the first in HashMap order wins.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().filePath.equals(filePath)) {
				return entry.getKey();
			}
		}
		return "";
	}

	@Override
	public boolean hasFile(String fileName) {
		return items.containsKey(fileName);
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sytadex.warch/cache").getPath();
	}

	@Override
	public CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// An unknown name gets an empty item that is not stored.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getFilePath(String fileName) {
		return getItem(fileName).filePath;
	}

	@Override
	public String createFilePath(String fileName) {
		// Every character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, so "my song?.mp3" becomes "my_song_.mp3" inside the cache folder.
		return new File(getCachePath(), fileName.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	@Override
	public CacheStatus getStatus(String fileName) {
		return getItem(fileName).status;
	}

	@Override
	public void setFilePath(String fileName, String filePath) {
		item(fileName).filePath = filePath;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setDownloaded(String fileName, boolean downloaded) {
		item(fileName).downloaded = downloaded;
	}

	@Override
	public void setProgress(String fileName, int progress) {
		item(fileName).progress = progress;
	}

	@Override
	public void setProgressStatus(String fileName, int progress, CacheStatus status) {
		// Progress is set before setStatus so the listener already sees it.
		item(fileName).progress = progress;
		setStatus(fileName, status);
	}

	@Override
	public void setStatus(String fileName, CacheStatus status) {
		item(fileName).status = status;
		// Only status changes notify; setProgress and setDownloaded don't.
		if (listener != null) {
			listener.onStatusChanged(fileName, status);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The entire map goes as one Serializable, so each CacheItem must be serializable.
		dest.writeSerializable(items);
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {
			return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
