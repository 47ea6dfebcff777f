/*
 * Turns playback broadcasts from the audio service into control updates on Audio71656, and ignores
 * all of them unless the service is playing the activity's own playlist. STATE_CHANGED sets
 * buttons, progress and title for the new player state and redraws the list; POSITION_CHANGED
 * moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
 */
package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class AudioServiceReceiver extends BroadcastReceiver
{
	final Audio71656 activity;
	
	public AudioServiceReceiver(Audio71656 activity) {
		this.activity = activity;
	}

	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts about another playlist leave this screen unchanged.
		if (activity.isPlayingPlaylist()) {
			if ("com.sytadex.warch.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.sytadex.warch.extra.STATE");
				
				// The state name must match a PlayerState constant; states without a case only
				// redraw the list.
				switch (PlayerState.valueOf(stateName)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayButtons(true);
					activity.resumeProgress();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
					
				case Stopped:
					activity.resetProgress();
					activity.updatePlayButtons(false);
					activity.resumeProgress();
					if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Clear the title unless "(no track)" is shown
						activity.setTrackTitle("");
					}
					break;
					
				case Playing:
					activity.updateControls();
					activity.updatePlayButtons(true);
					activity.resumeProgress();
					break;
					
				case Paused:
					activity.updatePlayButtons(false);
					activity.pauseProgress();
					break;
					
				default:
					break;
				}
				
				// Update the table display with the new state and position
				@SuppressWarnings("rawtypes")
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// Rows are redrawn after every state change so each row can show the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.sytadex.warch.broadcast.POSITION_CHANGED".equals(action)) {
				// Skipped while the seek bar reference is dropped after onStop.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.sytadex.warch.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormat.format(position));
				}
			}
			
			else if ("com.sytadex.warch.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.sytadex.warch.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track, while a stopped player blanks the title unless
				// no_track is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
					// Do not display current track if we've stopped playing
					nowPlayingText = "";
				}
				activity.setTrackTitle(nowPlayingText);
			}

			else if ("com.sytadex.warch.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.sytadex.warch.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.sytadex.warch.extra.ERROR_MESSAGE");
				if (message != null) {
		        			activity.setTrackTitle(message);
				}
			}
		}
	}
}
