package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the activity for both SetRingtoneService results, from onStart to onStop. Both
 * broadcasts are accepted and nothing is done with them.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio71656 activity;
	
	public SetRingtoneReceiver(Audio71656 activity) {
		this.activity = activity;
	}

	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.sytadex.warch.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// The ringtone was set successfully. Nothing to do here.
		}
		else if ("com.sytadex.warch.SetRingtoneService.ERROR".equals(action)) {
			// Setting the ringtone failed. Nothing to do here either.
		}
	}
}
