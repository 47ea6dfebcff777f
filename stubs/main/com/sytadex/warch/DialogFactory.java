package com.sytadex.warch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the ad/analytics service's dialog (dialog 0, which nothing in the app shows): a
 * plain empty dialog, so the screens run without that service.
 */
final class DialogFactory {
	private DialogFactory() {
	}

	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity).create();
	}
}
