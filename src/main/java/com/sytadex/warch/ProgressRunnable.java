package com.sytadex.warch;

/**
 * Starts the progress updates once the service is playing.
 */
class ProgressRunnable implements Runnable {
	private final Audio71656 activity;

	ProgressRunnable(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.audioService != null && activity.audioService.isPlaying()) {
			activity.resumeProgress();
		}
	}
}
