package com.sytadex.warch;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes a screen's progress dialog when there is no item to read the track info of.
 */
class ShowNoItemRunnable implements Runnable {
	private final Activity activity;

	ShowNoItemRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
