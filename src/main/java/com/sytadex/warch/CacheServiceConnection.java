package com.sytadex.warch;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioCacheService to the screen that bound it.
 */
class CacheServiceConnection implements ServiceConnection {
	private final Audio71656 activity;

	CacheServiceConnection(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheService = null;
	}
}
