package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: it closes and is made anew, with the next track's info, next time.
 */
class InfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio71656 activity;

	InfoCancelListener(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
