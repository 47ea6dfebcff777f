/*
 * Runs playlist work (load, expand, save) on an IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast. Intents first pass through onStartCommand, which acts
 * on CANCEL at once by setting a flag and cancelling the current PlaylistFile or PlaylistExpander.
 * The other actions are queued for onHandleIntent. Results are shared through the static
 * currentPlaylist: LOAD and EXPAND replace it, while EXPAND and SAVE read it. Each status change
 * is kept in a field and written to private shared preferences, so the static helpers can read it
 * from any component with a ContextWrapper.
 */
package com.sytadex.warch;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71682_PlaylistManager extends IntentService {
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and stays reachable
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	// Last status of the playlist work, also stored in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it, so every later LOAD or EXPAND handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The task in progress is kept in a field so that onStartCommand and onDestroy, running on
	 * another thread, can cancel it.
	 */
	private volatile PlaylistFile fileStore;
	private volatile PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without failure or cancellation and is fresh
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's LOADING status left unchanged if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.fileStore = new PlaylistFile();
		if (this.fileStore != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the
				// measured age.
				long timeNow = System.currentTimeMillis();
				this.fileStore.load(this, filename);
				if (!this.fileStore.isCancelled()) {
					if (!this.fileStore.isFailed()) {
						long timeModified = this.fileStore.timestamp;
						long age = timeNow - timeModified;
						// With the one-day default of 86 400 000 ms, a file stamped 90 000 000 ms
						// ago is STALE, and so is one stamped in the future (negative age); a
						// maxAge of 0 or less turns the check off.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							this.setStatus(PlaylistStatus.STALE);
						} else {
							playlist = this.fileStore.readPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the preferences file that setStatus writes, so it reflects whichever instance wrote
	 * last and gives UNKNOWN when nothing is stored; the stored name must match a PlaylistStatus
	 * constant or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = c.getSharedPreferences("com.sytadex.warch.Audio71682.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_KEY_STATUS)) {
				String currentStatusName = pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(currentStatusName);
			}
		}
		
		return currentStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio71682_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise, or when the write throws,
	 * it sets ERROR_SAVING and sends the error broadcast, whose filename may be null.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileStore = new PlaylistFile(newPlaylist);
			if (this.fileStore != null) {
				try {
					this.fileStore.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.sytadex.warch.Audio71682.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					// Error saving
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			// Error saving
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before persisting, and commit writes synchronously, so a readStatus
	 * call made after this returns sees the new value; blocking is acceptable on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences pref = this.getSharedPreferences("com.sytadex.warch.Audio71682.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers set the error status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sytadex.warch.Audio71682.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	public Audio71682_PlaylistManager() {
		super(Audio71682_PlaylistManager.class.getSimpleName());
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * running service; they only report the last recorded value.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled by setting its state directly.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileStore != null) {
				if (this.fileStore.isPending() || this.fileStore.isRunning()) {
					this.fileStore.state = TaskState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// Expanding
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	// This is executed in a background thread with its own Looper 
	// so it is acceptable to do long-running operations.
	// It runs until all tasks have been handled.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sytadex.warch.Audio71682.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				// The default is 1000 × 3600 × 24 = 86 400 000 ms, one day.
				final long maxAge = intent.getLongExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600L * 24L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and before publishing, so a cancelled
					// load never replaces currentPlaylist.
					if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction("com.sytadex.warch.Audio71682.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = newPlaylist;
								i.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(i);
							}
						} else {
							// Playlist not loaded
							Intent i = new Intent();
							i.setAction("com.sytadex.warch.Audio71682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loading left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", this.status.name());
							i.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(i);
						}
					}
				} else {
					// File path is null or empty
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.sytadex.warch.Audio71682.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on this snapshot; its id is used in the error broadcasts even if
				// currentPlaylist changes meanwhile.
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					String existingPlaylistId = existingPlaylist.getId();
					// All four resource ids are needed. 0 is never a valid resource id, and the
					// expansion then ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename still lets the flag be read, because "".equals(null) is
					// false; savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					Playlist newPlaylist = null;
					// A CANCEL that arrived before this point stops the work before any resources
					// are read.
					if (this.cancelled) {
						// Cancelled beginning to expand
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylist.getId());
						return;
					} else if (existingPlaylist != null) {
						Resources r = this.getResources();
						if (r != null) {
							// The expander is stored in the field before the build, so a CANCEL
							// arriving during the build can reach it.
							this.expander = new PlaylistExpander(existingPlaylist.getId(), existingPlaylist.getName());
							if (this.expander != null && filesResId != 0 && titlesResId != 0
									&& descriptionsResId != 0 && trackTypesResId != 0) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The builder copies the description, owner, timestamp and tracks
								// of the existing playlist, keeps its id and name, and appends the
								// tracks from the four resource arrays.
								newPlaylist = this.expander.setDescription(existingPlaylist.getDescription())
									.setOwner(existingPlaylist.getOwner())
									.setTimestamp(existingPlaylist.getTimestamp())
									.setTracks(existingPlaylist.getTracks())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Cancellation takes priority over a result, so a playlist built before the
					// cancel is discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						// Cancelled while expanding
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					} else if (newPlaylist != null) {
						// EXPANDED is recorded and broadcast before any save; savePlaylist then
						// moves the status to SAVING, and then to SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.sytadex.warch.Audio71682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							this.sendBroadcast(i);
						}
						
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						// Error expanding
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					}
				} else {
					// Playlist is null
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.sytadex.warch.Audio71682.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when
				// currentPlaylist is null or the filename is null or empty.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				this.savePlaylist(currentPlaylist, filename);
			} else if ("com.sytadex.warch.Audio71682.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel has already been done in onStartCommand.
			}
		}
	}

	// This runs immediately and allows cancelling whatever tasks are not done yet.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can reach work
			// already running on the worker thread; stopSelf then asks the system to stop the
			// service, which leads to onDestroy.
			if ("com.sytadex.warch.Audio71682.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				
				if (this.fileStore != null) {
					// Loading or saving.
					this.fileStore.state = TaskState.CANCELLED;
				}
				
				if (this.expander != null) {
					// Expanding
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
