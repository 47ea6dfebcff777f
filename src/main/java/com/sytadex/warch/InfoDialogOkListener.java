package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * OK on the Audio69262 screen's track info dialog: it closes and is made anew, with the next
 * track's info, next time.
 */
class InfoDialogOkListener implements DialogInterface.OnClickListener {
	private final Audio69262 activity;

	InfoDialogOkListener(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
