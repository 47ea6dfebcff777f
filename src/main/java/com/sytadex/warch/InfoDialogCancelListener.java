package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * Back on the Audio69262 screen's track info dialog: it closes and is made anew, with the next
 * track's info, next time.
 */
class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
	private final Audio69262 activity;

	InfoDialogCancelListener(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
