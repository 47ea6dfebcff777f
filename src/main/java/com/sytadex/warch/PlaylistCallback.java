package com.sytadex.warch;

/**
 * Moves the Audio69262 screen's seek bar and current time to the playing position of its
 * playlist.
 */
class PlaylistCallback extends ProgressListener {
	private final Audio69262 activity;

	PlaylistCallback(Audio69262 activity) {
		super(null);
		this.activity = activity;
	}

	@Override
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
