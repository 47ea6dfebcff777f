package com.sytadex.warch;

/**
 * Where a cache entry stands: QUEUED until FileDownloader starts, then DOWNLOADING and
 * DOWNLOADED (or CANCELLED, ERROR); READY once its file is known to be on disk or was deleted.
 */
public enum CacheStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR
}
