package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: it closes and is made anew, with the next track's info, next time.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	private final Audio71656 activity;

	OkClickListener(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
