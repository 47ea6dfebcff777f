package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts: a track cached with autoplay (Cache, context group 11) plays,
 * as a tap on its row does, once it is downloaded or found already in the cache.
 */
public class Audio69262AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio69262 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio69262 activity = this.activity;
		if (intent.getBooleanExtra("com.sytadex.warch.extra.AUTOPLAY", false) && activity.playlist != null) {
			int trackNum = activity.playlist.indexOfUri(intent.getStringExtra("com.sytadex.warch.extra.FROM_URI"));
			if (trackNum != -1) {
				activity.playTrack(trackNum);
			}
		}
	}

}
