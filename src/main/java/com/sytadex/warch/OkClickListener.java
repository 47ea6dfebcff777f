package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * OK on the track info dialog: it closes and is no longer restored.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	private final Audio71656 activity;

	OkClickListener(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
