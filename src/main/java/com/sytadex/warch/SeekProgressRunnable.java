package com.sytadex.warch;

import android.view.View;

/**
 * Starts the Audio69262 screen's progress updates once the service is playing.
 */
class SeekProgressRunnable implements Runnable {
	private final Audio69262 activity;

	SeekProgressRunnable(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.audioService != null && activity.audioService.isPlaying()
				&& activity.progressUpdater != null && activity.currentTimeView != null) {
			activity.progressUpdater.resume();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
