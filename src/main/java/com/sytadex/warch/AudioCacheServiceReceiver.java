package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A track cached with autoplay (Cache, context group 11) plays, as a tap on its row does, once it
 * is downloaded or found already in the cache.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio71656 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("com.sytadex.warch.extra.AUTOPLAY", false) && activity.playlist != null) {
			int index = activity.playlist.indexOfUri(intent.getStringExtra("com.sytadex.warch.extra.FROM_URI"));
			if (index != -1) {
				activity.playTrack(index);
			}
		}
	}
}
