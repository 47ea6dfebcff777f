package com.sytadex.warch;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes a screen's progress dialog and tells that the item's track info can't be read.
 */
class ShowErrorRunnable implements Runnable {
	private final Activity activity;
	private final AudioItem item;

	ShowErrorRunnable(Activity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info,
				item.getTitle()), Toast.LENGTH_LONG).show();
	}
}
