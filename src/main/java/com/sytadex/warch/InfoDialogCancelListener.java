package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * OK or Back on a screen's track info dialog: it closes and is made anew, with the next track's
 * info, next time.
 */
class InfoDialogCancelListener implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {
	private Audio71656 activity;
	private Audio69262 screen;

	InfoDialogCancelListener(Audio71656 activity) {
		this.activity = activity;
	}

	InfoDialogCancelListener(Audio69262 screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		onCancel(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity != null) {
			activity.showingTrackInfo = false;
			activity.removeDialog(2);
		}
		else {
			screen.showingTrackInfo = false;
			screen.removeDialog(2);
		}
	}
}
