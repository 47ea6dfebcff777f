package com.sytadex.warch;

import android.widget.Toast;

/**
 * Closes the Audio69262 screen's progress dialog when there is no item to read the track info of.
 */
class NoItemRunnable implements Runnable {
	private final Audio69262 activity;

	NoItemRunnable(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
