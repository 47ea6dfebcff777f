package com.sytadex.warch;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scrolls the track info to its end once laid out, while its screen is still there.
 */
class ScrollToEndRunnable implements Runnable {
	private final Activity activity;
	private final ScrollView scrollView;

	ScrollToEndRunnable(Activity activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		if (!activity.isFinishing()) {
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
	}
}
