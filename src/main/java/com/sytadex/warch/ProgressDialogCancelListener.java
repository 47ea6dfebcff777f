package com.sytadex.warch;

import android.content.DialogInterface;

/**
 * Cancelling the Audio69262 screen's "getting track info" dialog stops the running metadata task and drops the
 * dialog, so it is not prepared again on restore.
 */
class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {
	private final Audio69262 activity;

	ProgressDialogCancelListener(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(3);
		if (activity.expandTask != null) {
			activity.expandTask.cancel(true);
			activity.expandTask = null;
		}
		activity.pendingInfoItem = null;
	}
}
