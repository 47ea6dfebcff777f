package com.sytadex.warch;

/**
 * The audio cache: entries keyed by file name (the URI they are downloaded from), each with the
 * path of its file in the cache folder.
 */
public interface CacheStore {
	boolean contains(String filePath);

	String getFileName(String filePath);

	boolean hasFile(String fileName);

	String getCachePath();

	CacheItem getItem(String fileName);

	String getFilePath(String fileName);

	String createFilePath(String fileName);

	CacheStatus getStatus(String fileName);

	void setFilePath(String fileName, String filePath);

	void setListener(CacheListener listener);

	void setDownloaded(String fileName, boolean downloaded);

	void setProgress(String fileName, int progress);

	void setProgressStatus(String fileName, int progress, CacheStatus status);

	void setStatus(String fileName, CacheStatus status);
}
