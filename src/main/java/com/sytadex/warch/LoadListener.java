package com.sytadex.warch;

/**
 * The listener the loader receiver attaches to a loaded cache: the same broadcasts as
 * StoreListener, for the receiver's service.
 */
public class LoadListener extends StoreListener {
	public LoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
