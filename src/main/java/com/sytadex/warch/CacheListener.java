package com.sytadex.warch;

/**
 * Told by a CacheStore each time an entry's status is set.
 */
public interface CacheListener {
	void onStatusChanged(String fileName, CacheStatus status);
}
