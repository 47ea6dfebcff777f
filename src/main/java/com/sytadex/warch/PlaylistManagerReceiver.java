package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio71656 activity;
	
	public PlaylistManagerReceiver(Audio71656 activity) {
		this.activity = activity;
	}

	/**
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// uiOnly is true when there is no service, or when the service is playing another
			// playlist. That service playlist is then left alone.
			boolean uiOnly = activity.audioService == null ||
					(activity.audioService.getPlaylist() != null &&
					!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			updatePlaylist(activity, uiOnly, true);
		}
		else if ("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			// Expand the playlist
			activity.expandPlaylist();
		}
		else if ("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean uiOnly = activity.audioService == null ||
					(activity.audioService.getPlaylist() != null &&
					!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			updatePlaylist(activity, uiOnly, false);
			
			// The spinner is hidden only after expansion, or after an ERROR_EXPANDING status.
			activity.hideRefreshing();
		}
		else if ("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do.
		}
		else if ("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on an unknown status name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				
				switch (status) {
				case ERROR_EXPANDING:
					// Expanding failed, so hide the refreshing message
					activity.hideRefreshing();
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	
	//
	// PRIVATE METHOD
	//
	
	/**
	 * Install the Playlist Manager's playlist in the activity. A loaded
	 * playlist is also saved and refreshes the music controls.
	 */
	private void updatePlaylist(Audio71656 activity, boolean uiOnly,
			boolean fromFileSystem) {
		RepeatMode repeatMode = activity.getRepeatMode();
		ShuffleMode shuffleMode = activity.getShuffleMode();
		Playlist newPlaylist;
		
		// Both branches read the same holder. fromFileSystem only decides whether the playlist is
		// saved and the controls are refreshed afterwards.
		if (fromFileSystem) {
			newPlaylist = Audio71656_PlaylistManager.getCurrentPlaylist();
		}
		else {
			newPlaylist = Audio71656_PlaylistManager.getCurrentPlaylist();
		}

		if (newPlaylist != null) {
			activity.playlist = newPlaylist;
			
			// Modes from preferences override whatever the loaded playlist carried.
			activity.playlist.setRepeatMode(repeatMode);
			activity.playlist.setShuffleMode(shuffleMode);
			
			// Attach this playlist to another one if need be
			activity.attachPlaylist(activity.playlist);
			
			// Get the playlist into the list view
			activity.updateList(activity.getListView());
			
			// Update Shuffle and Repeat icons
			activity.updateShuffleIcon(activity.getShuffleMode());
			activity.updateRepeatIcon(activity.getRepeatMode());

			if (fromFileSystem) {
				activity.savePlaylist();
			}
			
			if (!uiOnly) {
				// audioService is non-null here, because uiOnly is false only when it is set.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.saveState();
			}

			if (fromFileSystem) {
				// Update the Music Controls
				activity.updateControls();
			
				// If no track is actually playing, pause the progress.
				if (activity.audioService != null &&
						activity.isPlayingPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused) {
					activity.pauseProgress();
				}
			}
		}
	}
}
