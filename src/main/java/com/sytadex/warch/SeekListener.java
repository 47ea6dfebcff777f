/*
 * Same drag handling for the Audio71656 screen, through that screen's pauseProgress and
 * resumeProgress; a user move seeks only while its playlist is in the service.
 */
package com.sytadex.warch;

import android.widget.SeekBar;

/**
 * Seeks the service when the user drags the seek bar; the progress updates wait meanwhile.
 */
class SeekListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio71656 activity;

	SeekListener(Audio71656 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.isPlayingPlaylist()) {
			activity.audioService.seekTo(progress);
			activity.setCurrentTime(TimeFormat.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		activity.pauseProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// After a drag while paused or stopped, the ticks stay off.
		if (activity.audioService != null && activity.audioService.isPlaying()) {
			activity.resumeProgress();
		}
	}
}
