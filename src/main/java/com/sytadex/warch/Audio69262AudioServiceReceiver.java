/*
 * Applies player service broadcasts to the activity's transport bar and list, but only while the
 * service plays the activity's own playlist; all other broadcasts are ignored. State changes
 * update the title, the play and pause buttons, the seek bar, the elapsed time and the progress
 * updater, and then redraw the list. Position, now-playing text and error broadcasts update the
 * seek bar, time and title directly. The activity registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio69262AudioServiceReceiver extends BroadcastReceiver {

	final Audio69262 activity;

	public Audio69262AudioServiceReceiver(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio69262 activity = this.activity;
		if (activity.isPlayingPlaylist()) {
			if ("com.sytadex.warch.broadcast.STATE_CHANGED".equals(action)) {
				// Player state changed.
				String state = intent.getStringExtra("com.sytadex.warch.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                // A new track is starting, so the time resets to 0:00 and the pause button shows
                // ahead of playback.
                case Preparing:
					AudioService audioService = activity.audioService;
					if (audioService != null) {
						activity.setTrackTitle(audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if (activity.progressUpdater != null && activity.currentTimeView != null) {
						activity.progressUpdater.resume();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
                case Stopped:
					SeekBar seekBar = activity.seekBar;
					// The seek bar reference may have been cleared by onStop, so it is looked up
					// again.
					if (seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					seekBar = activity.seekBar;
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressUpdater != null && activity.currentTimeView != null) {
						activity.progressUpdater.resume();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					String statusText = activity.statusText;
					// On stop the title is blanked, unless it already shows the no_track text.
					if (statusText != null && ! statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
                case Playing:
                    activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.progressUpdater != null && activity.currentTimeView != null) {
						activity.progressUpdater.resume();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
                // Paused freezes the progress updater, while every other handled state resumes it.
                case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressUpdater != null) {
						activity.progressUpdater.pause();
					}
					break;
                }
				// Rows reflect playback state, so the list is redrawn after every state change.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.sytadex.warch.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek bar position changed.
				SeekBar seekBar = activity.seekBar;
				if (seekBar != null) {
					// The position uses the same units as the seek bar max set from getDuration,
					// and defaults to 0.
					int position = intent.getIntExtra("com.sytadex.warch.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormat.format(position);
					activity.setCurrentTime(time);
				}
			} else if ("com.sytadex.warch.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text changed.
				String text = intent.getStringExtra("com.sytadex.warch.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the player is stopped
                // blanks the title, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    AudioService audioService = activity.audioService;
                    if (audioService != null
                            && audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
                    	text = "";
                    }
                }
				activity.setTrackTitle(text);
			} else if ("com.sytadex.warch.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.sytadex.warch.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}

}
