package com.sytadex.warch;

/**
 * Sends each status change of the service's cache out as the service's STATUS_CHANGE broadcast.
 */
public class StoreListener implements CacheListener {
	private final AudioCacheService service;

	public StoreListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fileName, CacheStatus status) {
		service.broadcastStatusChange(fileName, status);
	}
}
