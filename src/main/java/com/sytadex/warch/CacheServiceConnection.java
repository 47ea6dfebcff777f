/*
 * Passes the AudioCacheService, taken from its ServiceBinder, to whichever of two screens built
 * this connection, and clears it there when the service drops.
 */
package com.sytadex.warch;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioCacheService to the screen that bound it.
 */
class CacheServiceConnection implements ServiceConnection {
	private Audio71656 activity;
	private Audio69262 screen;

	CacheServiceConnection(Audio71656 activity) {
		this.activity = activity;
	}

	CacheServiceConnection(Audio69262 screen) {
		this.screen = screen;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
		// Only one of the two fields is set, by the constructor used, and that one picks the
		// branch.
		if (activity != null) {
			activity.cacheService = service;
		}
		else {
			screen.cacheService = service;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (activity != null) {
			activity.cacheService = null;
		}
		else {
			screen.cacheService = null;
		}
	}
}
