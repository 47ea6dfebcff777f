package com.sytadex.warch;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * IntentService that loads, expands and saves the current Playlist and
 * reports progress and results as broadcasts. The last status is also kept
 * in Shared Preferences.
 */

public class Audio71343_PlaylistManager extends IntentService {
	// this is the "local" Playlist, i.e., an in-memory copy of the saved file
	private static Playlist currentPlaylist;
	// our local "file store"
	private /* @Nullable */volatile PlaylistFile fileStore;
	// our local Playlist expander
	private /* @Nullable */volatile PlaylistExpander expander;
	/**
	 * Set by CANCEL on the main thread and read on the worker thread. Nothing here clears it.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh enough.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// LOAD A PLAYLIST FILE INTO A FRESH Playlist
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			try {
				// Taken before loading so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				// 1. Load the serialized Playlist
				fileStore.load(this, fileName);
				if (fileStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileStore.isCancelled() || fileStore.isFailed())
					return null;
				// 2. Check that the Playlist file is fresh enough
				long fileAgeMillis = now - fileStore.timestamp;
				// A maxAgeMillis of zero or less turns the age check off. With the default
				// 86400000 (24 h), a file stamped 25 h ago has age 90000000 and is STALE. A
				// timestamp later than now gives a negative age and is also STALE.
				if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
					playlist = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else
					setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				/* IOExceptions can happen any time we access the file system */
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in setStatus, or this always returns UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.sytadex.warch.Audio71343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// SAVE THIS PLAYLIST TO A NEW FILE
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is stored before the file task starts, because onDestroy spares the file task
			// only while status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(playlist);
			if (fileStore == null)
				return;
			try {
				fileStore.save(this, filename);
				// broadcast our success
				setStatus(PlaylistStatus.SAVED);
				Intent messageIntent = new Intent();
				messageIntent.setAction("com.sytadex.warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(messageIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// broadcast our failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.sytadex.warch.Audio71343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows, and readStatus in a receiver sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(/* @Nullable */String filename, /* @Nullable */String id) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.sytadex.warch.Audio71343.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This extra reads the field, so callers must call setStatus first or the broadcast
		// carries the previous state.
		messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(messageIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
		case LOADING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	/*
	 * The IntentService handles asynchronous requests (expressed as "Intents")
	 * on its own worker thread.
	 */
	public Audio71343_PlaylistManager() {
		super("Audio71343_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a running file task unless it is saving
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null)
				if (fileStore.isRunning() || fileStore.isPending() )
					fileStore.state = TaskState.CANCELLED;
		}
		// Cancel a running expansion
		if (expander != null)
			if (expander.isRunning() || expander.isPending() )
				expander.cancel();
		super.onDestroy();
	}

	@Override
	/*
	 * IntentService automatically stops itself at the end of this method!
	 */
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			// Handle intent to load a Playlist
			if ("com.sytadex.warch.Audio71343.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// CREATE A NEW CURRENT PLAYLIST BY LOADING A PLAYLIST FILE
				String filename = workIntent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				long maxMillis = workIntent.getLongExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					// broadcast our failure
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxMillis);
					// This check runs even when a playlist came back, so a cancelled load never
					// replaces the current playlist.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						// broadcast our failure
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent messageIntent = new Intent();
							// broadcast our success
							messageIntent.setAction("com.sytadex.warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(messageIntent);
						}
					} else {
						// broadcast our failure
						Intent messageIntent = new Intent();
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING here.
						messageIntent.setAction("com.sytadex.warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", status.name());
						messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(messageIntent);
					}
				}
			} else if ("com.sytadex.warch.Audio71343.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EDIT THE CURRENT PLAYLIST BY REPLACING ITS TASKS
				Playlist playlist = null;
				Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist != null) {
					String playlistId = existingPlaylist.getId();
					// A missing id stays 0, which names no resource, so the expansion ends in
					// ERROR_EXPANDING. All four ids must be supplied.
					int filesResId = workIntent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = workIntent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// broadcast our failed attempt to edit the Playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.getId());
						return;
					} else if (existingPlaylist != null) {
						Resources r = getResources();
						if (r != null ) {
							// 1.  Instantiate the Expander, then expand the Playlist!  
							expander = new PlaylistExpander(existingPlaylist.getId(), existingPlaylist.getName());
							if (expander != null && filesResId != 0 && titlesResId != 0
									&& descriptionsResId != 0 && typesResId != 0) {
								String[] filesArray = r.getStringArray(filesResId);
								String[] titlesArray = r.getStringArray(titlesResId);
								String[] descriptionsArray = r.getStringArray(descriptionsResId);
								String[] typesArray = r.getStringArray(typesResId);
								playlist = expander
									.setDescription(existingPlaylist.getDescription())
									.setOwner(existingPlaylist.getOwner())
									.setTimestamp(existingPlaylist.getTimestamp())
									.setModified(existingPlaylist.getModified())
									.addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
									.build();
							}
						}
					}
					// A cancelled expansion discards its result even if expand() returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						// broadcast our failure
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast our success
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.sytadex.warch.Audio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// see the expanded playlist.
							setCurrentPlaylist(playlist);
							messageIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(messageIntent);
						}
						// optionally save the expanded Playlist, too
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						// broadcast our failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// broadcast our failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.sytadex.warch.Audio71343.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist. If none is set, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.sytadex.warch.Audio71343.PlaylistManager.action.CANCEL".equals(action)) {
				// no reason to finish these operations
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the request is queued, so CANCEL reaches running
			// work at once. Unlike onDestroy, it cancels the file task even while saving.
			if ("com.sytadex.warch.Audio71343.PlaylistManager.action.CANCEL".equals(action)) {
				// stop the current IntentService
				cancelled = true;
				if (fileStore != null)
					fileStore.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Requests still queued and not yet started are dropped when the service is
				// destroyed.
				stopSelf();
				// status is set on the worker thread anyway 
			}
		}
		// CANCEL is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
} // end PlaylistManager
