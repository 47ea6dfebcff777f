package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts. onReceive only reads the activity field.
 */
public class Audio69262$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio69262 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio69262 activity = this.activity;
	}

}
