/*
 * Turns the playlist manager's broadcasts into activity updates. A loaded or expanded playlist is
 * taken from the manager's static slot, given the stored repeat and shuffle modes, merged into the
 * player service, and shown in the list with fresh indicators. It is handed to the service when
 * the service had no playlist or the same one. A loaded playlist is also saved back and the seek
 * bar refreshed. A failed load starts an expansion from resources, and an expansion error stops
 * the refresh spinner.
 */
package com.sytadex.warch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69262PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio69262 activity;

	public Audio69262PlaylistManagerReceiver(Audio69262 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio69262 activity = this.activity;
		if ("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service against
			// the previous playlist; a service with no playlist counts as a match.
			boolean isPlaylistService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The stored modes replace whatever modes the loaded file carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio69262_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				// Got reply from broadcast intent.
				activity.playlist = loadedPlaylist;
		        activity.playlist.setRepeatMode(repeatMode);
		        activity.playlist.setShuffleMode(shuffleMode);
		        // A playlist built or saved without a play order gets one.
		        if (shuffleMode == ShuffleMode.SHUFFLE && activity.playlist.order.length != activity.playlist.getTracks().size()) {
		        	activity.playlist.shuffle();
		        }
				activity.mergePlaylist(activity.playlist);
				activity.updatePlaylistView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Loaded playlists are saved back through the manager; expanded ones are not saved
				// here, because expandPlaylist asks for SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
                if (isPlaylistService) {
                    // Merge new playlist with currently
                    // playing playlist.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.saveState();
                }
				// Update player view.
				activity.updateSeekBar();
				// Keeps the progress updater paused when the service is paused on this playlist.
				boolean needsPause = activity.audioService != null
                        && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused;
				if (needsPause) {
			    	if (activity.progressUpdater != null) {
				    	activity.progressUpdater.pause();
					}
				}
			}
		} else if ("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved file, so the playlist is built by expansion, whose result returns as
			// PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaylistService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio69262_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				// Got reply from broadcast intent.
				activity.playlist = loadedPlaylist;
		        activity.playlist.setRepeatMode(repeatMode);
		        activity.playlist.setShuffleMode(shuffleMode);
		        // A playlist built or saved without a play order gets one.
		        if (shuffleMode == ShuffleMode.SHUFFLE && activity.playlist.order.length != activity.playlist.getTracks().size()) {
		        	activity.playlist.shuffle();
		        }
				activity.mergePlaylist(activity.playlist);
				activity.updatePlaylistView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (isPlaylistService) {
					// Merge new playlist with currently
					// playing playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
			}
			// Runs even when the manager had no playlist, so the spinner stops whenever the
			// expansion broadcast arrives.
			activity.hideRefreshSpinner();
		} else if ("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a STATUS that is not a PlaylistStatus name; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}

}
