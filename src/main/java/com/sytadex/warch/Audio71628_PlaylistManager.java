/*
 * Mirrors the other playlist manager, with its own action strings and its own preferences file for
 * status. It queues load, expand and save intents for the IntentService worker thread. CANCEL is
 * handled early, in onStartCommand on the main thread, by flagging the PlaylistFile or
 * PlaylistExpander in use. A load keeps a file only if it is young enough, and an expand appends
 * resource-array tracks to the static current playlist. Every result goes out as a broadcast, and
 * the status is also committed to SharedPreferences for readStatus and the is… helpers to poll.
 */
package com.sytadex.warch;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71628_PlaylistManager extends IntentService {
	
	/*************************************************************************
	 * Constants
	 */	
	static final String ACTION_LOAD
	= "com.sytadex.warch.Audio71628.PlaylistManager.action.LOAD";
	/**
	 * The prefix here is specific to this class, so these actions are distinct from those of the
	 * other manager.
	 */
	static final String ACTION_SAVE
	= "com.sytadex.warch.Audio71628.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND
	= "com.sytadex.warch.Audio71628.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL
	= "com.sytadex.warch.Audio71628.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED
	= "com.sytadex.warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.sytadex.warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED
	= "com.sytadex.warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED
	= "com.sytadex.warch.Audio71628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR
	= "com.sytadex.warch.Audio71628.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys are the same strings as in the other manager; EXTRA_STATUS holds a
	 * PlaylistStatus name.
	 */
	static final String EXTRA_STATUS 
	= "com.sytadex.warch.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME 
	= "com.sytadex.warch.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
	= "com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
	= "com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
	= "com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECONDS  
	= "com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID 
	= "com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences key of the status entry; only updateStatus writes it in this class, always with
	 * a PlaylistStatus name.
	 */
	private static final String STATUS
	= "STATUS";
	
	/**
	 * Preferences file name for this manager's status; being class-specific, it keeps this status
	 * apart from the other manager's.
	 */
	private static final String NAME 
	= "com.sytadex.warch.Audio71628.PlaylistManager";


	/*************************************************************************
	 * Fields
	 */
	private volatile PlaylistFile store;
	/**
	 * Written on the worker thread, read from the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Raised by a CANCEL in onStartCommand; LOAD checks it after loading, EXPAND before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status passed to updateStatus; broadcasts send this field, so the status has to be
	 * updated before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it lives beyond one service instance and other components can share it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	/*************************************************************************
	 * Static methods
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Gives UNKNOWN while nothing is stored; a stored value that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences(NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				final String statusString = preferences.getString(
						STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * Reads the committed status afresh on each call, so LOADING or EXPANDING shows up here until
	 * the worker records a later status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	
	/*************************************************************************
	 * Constructor
	 */
	public Audio71628_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audio71628_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A saving store is left running so the file write is not cut short; other running or
		// pending store work is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&&
				store != null) {
			if (store.isRunning() || store.isPending()) {
				store.state = TaskState.CANCELLED; 
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel(); 
			}
		}
		
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent joins the queue, so it can stop a load or expand the
			// worker is still busy with.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and later ignored in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so status pollers see the load in progress.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				
				// With no usable filename the load fails immediately as ERROR_LOADING.
				if (filename == null
						||
						"".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist resultPlaylist = loadPlaylist(filename, maxAge);
					// Any cancel, whether on the flag, the store or the expander, discards the
					// loaded playlist and reports CANCELLED_LOADING.
					if (!cancelled
							&&
							(store == null
							||
							!store.isCancelled())
							&&
							(expander == null
							||
							!expander.isCancelled())) {
						if (resultPlaylist != null) {
							if (resultPlaylist != null) {
								
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before sending, so receivers calling getCurrentPlaylist get
								// the new playlist.
								currentPlaylist = resultPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is what loadPlaylist recorded, such as STALE or
							// NOT_FOUND, telling receivers why the load gave nothing.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Works on the static current playlist; if there is none, the request ends as
				// ERROR_EXPANDING.
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist resultPlaylist;
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.getId();
					// These extras default to 0, which names no resource, so callers must pass all
					// four array ids; without them the expansion ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still makes this true when the save extra is set;
					// savePlaylist then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = (
							!"".equals(filename) 
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					);
				
					// An earlier cancel stops the request here with CANCELLED_EXPANDING, before
					// any expander exists.
					if (cancelled) {
						resultPlaylist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand can cancel this expander
							// while build runs.
							expander = new PlaylistExpander(
									playlist.getId(),
									playlist.getName()
									);
							
							if (expander != null && filesResId != 0 && titlesResId != 0
									&& descriptionsResId != 0 && trackTypesResId != 0) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies description, tracks, properties and settings from the
								// current playlist, then adds tracks read from the four string
								// arrays.
								resultPlaylist = expander.setDescription(playlist.getDescription())
										.setTracks(playlist.getTracks())
										.setProperties(playlist.getProperties())
										.setSettings(playlist.getSettings())
										.addTracks(
												files,
												titles,
												descriptions,
												trackTypes)
										.build();
							} else {
								resultPlaylist = null;
							}
						} else {
							resultPlaylist = null;
						}
					} else {
						resultPlaylist = null;
					}
					// The cancel check comes first, so a result built before a late cancel is
					// still discarded.
					if (expander != null
							&&
							expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (resultPlaylist != null) {
						
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (resultPlaylist != null) {
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist becomes current before the broadcast, so
							// receivers find it via getCurrentPlaylist.
							currentPlaylist = resultPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						
						// After saving, the status is SAVED or ERROR_SAVING rather than EXPANDED,
						// and a separate broadcast is sent.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist was current, so the id is null and the error broadcast carries
					// only the status.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist that is current when the worker reaches this intent.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/*************************************************************************
	 * @return Null if the playlist file does not exist, is stale or cannot be loaded fully
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist loadedPlaylist = null;
		
		// A new PlaylistFile per load, kept in the field so cancels from the main thread can reach
		// it.
		store = new PlaylistFile();
		if (store != null) {
			try {
				// Taken before loading so read time does not count toward the file's age.
				final long loadStartTime = System.currentTimeMillis();
				store.load(this, filename);
				
				if (!store.isCancelled()
						&&
						!store.isFailed()) {
					// With a one-day maxAge of 86400000, an age of 7200000 is FRESH and 100000000
					// is STALE. A negative age counts as STALE unless maxAge is 0 or less, which
					// skips the age test.
					final long age = loadStartTime - store.timestamp;

					if (maxAge <= 0
							||
							(
									age >= 0
									&&
									age <= maxAge
							)) {
						loadedPlaylist = store.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					// Only failure reports ERROR_LOADING here; a plain cancel leaves LOADING for
					// the caller to change into CANCELLED_LOADING.
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports
				// NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND); 
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	
	/**
	 * Missing playlist or filename fails with ERROR_SAVING and broadcasts an error before any file
	 * work.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				||
				filename == null
				||
				"".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// This store takes the field's place; onDestroy skips cancelling it while the status
			// is SAVING.
			store = new PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	

	/**
	 * Updates the field and commits the preference synchronously, so a later readStatus returns
	 * this value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(
				NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * Filename and playlist id are optional extras, present only when non-null, while the status
	 * is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
