package com.sytadex.warch;

/**
 * Moves the seek bar and the current time to the playing position of the screen's playlist.
 */
class ProgressListener {
	private final Audio71656 activity;

	ProgressListener(Audio71656 activity) {
		this.activity = activity;
	}

	void onProgress() {
		AudioService service = activity.audioService;
		if (service != null && activity.isPlayingPlaylist() && service.isPlaying()) {
			int position = service.getCurrentPosition();
			if (position != -1) {
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(position);
				}
				activity.setCurrentTime(TimeFormat.format(position));
			}
		}
	}
}
