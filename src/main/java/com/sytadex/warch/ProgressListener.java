/*
 * On each tick, reads the service's position and puts it on the seek bar and the time label of the
 * screen that built this listener. The constructor used sets one of the two fields, and every
 * branch picks that one. Nothing changes unless the service exists, is playing and plays that
 * screen's playlist.
 */
package com.sytadex.warch;

import android.widget.SeekBar;

/**
 * Moves the seek bar and the current time to the playing position of the screen's playlist.
 */
class ProgressListener {
	private Audio71656 activity;
	private Audio69262 screen;

	ProgressListener(Audio71656 activity) {
		this.activity = activity;
	}

	ProgressListener(Audio69262 screen) {
		this.screen = screen;
	}

	void onProgress() {
		AudioService service = activity != null ? activity.audioService : screen.audioService;
		boolean ownPlaylist = activity != null ? activity.isPlayingPlaylist() : screen.isPlayingPlaylist();
		if (service != null && ownPlaylist && service.isPlaying()) {
			int position = service.getCurrentPosition();
			// A position of -1 is skipped, which leaves the bar and the label as they were.
			if (position != -1) {
				SeekBar seekBar = activity != null ? activity.seekBar : screen.seekBar;
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				if (activity != null) {
					activity.setCurrentTime(TimeFormat.format(position));
				}
				else {
					screen.setCurrentTime(TimeFormat.format(position));
				}
			}
		}
	}
}
