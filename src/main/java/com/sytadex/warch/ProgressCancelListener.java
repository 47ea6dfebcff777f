package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running metadata task and drops the
 * dialog, so it is not prepared again on restore.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Audio71656 activity;

	ProgressCancelListener(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(3);
		if (activity.expandTask != null) {
			activity.expandTask.cancel(true);
			activity.expandTask = null;
		}
		activity.trackInfoItem = null;
	}
}
