package com.sytadex.warch;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Hands the bound AudioService to the Audio69262 screen, gives it the screen's playlist and
 * updates the music controls.
 */
class PlayerServiceConnection implements ServiceConnection {
	private final Audio69262 activity;

	PlayerServiceConnection(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder<?>) binder).getService();
		activity.serviceBound = true;
		activity.serviceStarted = true;
		activity.mergePlaylist(activity.playlist);
		// Redrawn as a state broadcast redraws it, so the service's current row shows at once.
		if (activity.getListAdapter() != null) {
			((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
		}
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
		activity.updateSeekBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
		activity.serviceStarted = false;
	}
}
