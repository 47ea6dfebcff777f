package com.sytadex.warch;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Hands the bound AudioService to the screen, gives it the screen's playlist and updates the
 * music controls.
 */
class AudioServiceConnection implements ServiceConnection {
	private final Audio71656 activity;

	AudioServiceConnection(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder<?>) binder).getService();
		activity.bound = true;
		activity.serviceReady = true;
		activity.attachPlaylist(activity.playlist);
		// Redrawn as a state broadcast redraws it, so the service's current row shows at once.
		if (activity.getListAdapter() != null) {
			((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
		}
		activity.updateShuffleIcon(activity.getShuffleMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
		activity.updateControls();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.bound = false;
		activity.serviceReady = false;
	}
}
