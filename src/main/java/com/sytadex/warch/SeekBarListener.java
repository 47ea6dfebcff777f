/*
 * Handles drags on the Audio69262 screen's seek bar. Touching the bar stops the progress ticks so
 * they don't move it under the finger. Each user move seeks the service and updates the time
 * label. Letting go restarts the ticks and shows the label, but only when the service is playing.
 */
package com.sytadex.warch;

import android.view.View;
import android.widget.SeekBar;

/**
 * Seeks the service when the user drags the Audio69262 screen's seek bar; the progress updates
 * wait meanwhile.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio69262 activity;

	SeekBarListener(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is false for the ticks' own setProgress calls, so those never seek.
		if (fromUser && activity.isPlayingPlaylist()) {
			activity.audioService.seekTo(progress);
			activity.setCurrentTime(TimeFormat.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (activity.progressUpdater != null) {
			activity.progressUpdater.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (activity.audioService != null && activity.audioService.isPlaying()
				&& activity.progressUpdater != null && activity.currentTimeView != null) {
			activity.progressUpdater.resume();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
