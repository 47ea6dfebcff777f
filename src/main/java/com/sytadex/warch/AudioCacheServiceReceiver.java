package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts every broadcast and does nothing with it.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio71656 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to do.
	}
}
