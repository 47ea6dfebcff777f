package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives both the ringtone-set and error broadcasts. Neither one changes activity state here.
 */
public class Audio69262SetRingtoneReceiver extends BroadcastReceiver {

	final Audio69262 activity;

	public Audio69262SetRingtoneReceiver(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.sytadex.warch.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// The ringtone was set. Nothing to do here.
		} else if ("com.sytadex.warch.SetRingtoneService.ERROR".equals(action)) {
			// Setting the ringtone failed. Nothing to do here either.
		}
	}

}
