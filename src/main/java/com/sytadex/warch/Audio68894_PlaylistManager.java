package com.sytadex.warch;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service implements all of the requirements for loading, saving, and
 * expanding Playlists. All Playlist methods carried out by this service are
 * handled asynchronously.
 * 
 */
public class Audio68894_PlaylistManager extends IntentService {

	public Audio68894_PlaylistManager() {
		// The name labels the single worker thread. Requests reach onHandleIntent one at a time,
		// in the order they were started.
		super("Audio68894_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////////////////
	// STATIC INTERFACE
	////////////////////////////////////////////////////////////////////////////

	private static Playlist currentPlaylist;

	/**
	 * Returns the Playlist most recently set, loaded or expanded by an
	 * instance of this service.
	 * 
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		// currentPlaylist is static, so it outlives each service instance and is shared across the
		// process. It stays null until something sets, loads or expands one.
		return currentPlaylist;
	}

	/**
	 * Replaces the current Playlist.
	 * 
	 * @param playlist
	 *            the new current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current status of the service by reading it from preferences.
	 * If preferences have not yet been created or status is not yet set, will
	 * return PlaylistStatus.UNKNOWN.
	 * 
	 * @param context
	 *            a Context such as an Activity or Service
	 * @return the current service status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.sytadex.warch.Audio68894.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences
						.contains("STATUS")) {
			String statusString = preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			// A stored string that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException. The preferences name and key must match those written in
			// setStatus.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Returns true IFF the service status is PlaylistStatus.EXPANDING.
	 * 
	 * @param context
	 *            a Context such as an Activity or Service
	 * @return true IFF service status is PlaylistStatus.EXPANDING, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true IFF the service status is PlaylistStatus.LOADING or
	 * PlaylistStatus.EXPANDING.
	 * 
	 * @param context
	 *            a Context such as an Activity or Service
	 * @return true IFF service status is PlaylistStatus.LOADING or
	 *         PlaylistStatus.EXPANDING, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true IFF the service status is PlaylistStatus.SAVING or
	 * PlaylistStatus.EXPANDING.
	 * 
	 * @param context
	 *            a Context such as an Activity or Service
	 * @return true IFF service status is PlaylistStatus.SAVING or
	 *         PlaylistStatus.EXPANDING, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////////////////////
	// ANDROID SERVICE OVERRIDES
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		/*
		 * pending file work is cancelled unless we are saving; a pending
		 * expansion is always cancelled
		 */
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Shared with onStartCommand() and onDestroy(), which may cancel the work
	 * of the worker thread at any time.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile playlistFile;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// this is our request to load an existing Playlist
			if ("com.sytadex.warch.Audio68894.PlaylistManager.action.LOAD".equals(action)) {
				// Status is persisted before any work, so isLoadingOrExpanding reports true at
				// once.
				setStatus(PlaylistStatus.LOADING);
				// MAX_AGE_MILLISECS defaults to 86400000 ms = 24 × 60 × 60 × 1000. Zero or a
				// negative value turns the age check off in loadPlaylist.
				final String fileName = intent
						.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent
						.getLongExtra(
								"com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// onStartCommand or onDestroy can set the flag or a task state on the main
					// thread while this read runs, so the cancel check below looks at all of them.
					// expander keeps its value from an earlier EXPAND, so a cancelled earlier
					// expansion also ends this load as CANCELLED_LOADING.
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);

					// if we were cancelled, report it
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

						// if we succeeded, broadcast the good news
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.sytadex.warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sendBroadcast, so receivers
							// calling getCurrentPlaylist see the loaded one. A successful load
							// leaves status at FRESH.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									"com.sytadex.warch.PlaylistManager.extra.FILENAME",
									fileName);
							sendBroadcast(broadcastIntent);
						}

						// otherwise broadcast the bad news
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.sytadex.warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.sytadex.warch.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.sytadex.warch.PlaylistManager.extra.FILENAME",
								fileName);
						sendBroadcast(broadcastIntent);
					}
				}

				// this is our request to expand the currentPlaylist
			} else if ("com.sytadex.warch.Audio68894.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once. The rest of the request works on this snapshot
				// even if setCurrentPlaylist is called meanwhile.
				Playlist workingPlaylist = currentPlaylist;
				if (workingPlaylist != null) {
					String oldPlaylistId = workingPlaylist.getId();
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// the expansion then ends in ERROR_EXPANDING.
					int filesResId = intent
							.getIntExtra(
									"com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String fileName = intent
							.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
					// A missing FILENAME (null) passes the "" test. With SAVE_AFTER_EXPANDING set,
					// savePlaylist then runs and reports ERROR_SAVING.
					boolean saveToFile = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											"com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// cancelled is set by a CANCEL start request and stays set for this instance.
					// Any later EXPAND on it ends as CANCELLED_EXPANDING without building.
					Playlist newPlaylist = null;

					// if we were cancelled, report it
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.getId());
						return;

						// if there's a current playlist, try expanding it
					} else if (workingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(
									workingPlaylist.getId(),
									workingPlaylist.getName());
							if (expander != null && filesResId != 0 && titlesResId != 0
									&& descriptionsResId != 0 && trackTypesResId != 0) {
								String[] fileArray = resources
										.getStringArray(filesResId);
								String[] titleArray = resources
										.getStringArray(titlesResId);
								String[] descriptionArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources
										.getStringArray(trackTypesResId);
								// expander.cancel() may be called from the main thread while
								// build() runs. isCancelled() is checked below before the result
								// is published.
								newPlaylist = expander
										.setTracks(workingPlaylist.getTracks())
										.setCurrentTrack(workingPlaylist.getCurrentTrack())
										.setPosition(workingPlaylist.getPosition())
										.setShuffleMode(workingPlaylist.getShuffleMode())
										.addTracks(fileArray, titleArray,
												descriptionArray,
												trackTypeArray).build();
							}
						}
					}

					// if the expander was cancelled, report it
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);

						// if we succeeded, broadcast the good news
					} else if (newPlaylist != null) {
						// When a save follows, status moves on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED may not stay in preferences.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.sytadex.warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									"com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// if we are going to save the new playlist
						if (saveToFile) {
							// The expanded playlist is saved only after PLAYLIST_EXPANDED has been
							// sent.
							savePlaylist(newPlaylist, fileName);
						}

						// otherwise broadcast the bad news
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// this is our request to save the currentPlaylist
			} else if ("com.sytadex.warch.Audio68894.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist, so onDestroy leaves the file task running.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent
						.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);

				// cancel requests are handled in onStartCommand()
			} else if ("com.sytadex.warch.Audio68894.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * This runs on the main thread as each request arrives, before it is queued, so a CANCEL can
	 * reach work already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// a cancel request is handled at once, not queued for the worker
			if ("com.sytadex.warch.Audio68894.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even if other requests are still
				// queued. The CANCEL intent still goes to super below and later reaches
				// onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	////////////////////////////////////////////////////////////////////////////
	// PRIVATE HELPERS
	////////////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist newPlaylist = null;
		// The field is replaced so that onDestroy and a CANCEL act on this read.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the read, so its duration does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				// If the read ends cancelled, status is left as the caller set it and null is
				// returned; failed without throwing, it is ERROR_LOADING.
				playlistFile
						.load(this, playlistFileName);
				if (!playlistFile.isCancelled()
						&& !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// If maxAge is zero or less, any age is accepted. An age below 0 (a time stamp
					// in the future) counts as stale. Example: maxAge 86400000 and a file written
					// 25 h ago gives age 90000000 > maxAge, so the status is STALE and the result
					// is null.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						newPlaylist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist newPlaylist, String playlistFileName) {
		// A missing playlist, or a null or empty name, fails at once with ERROR_SAVING.
		if (newPlaylist == null
				|| playlistFileName == null
				|| "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this write; while status is SAVING, onDestroy
			// does not cancel it.
			playlistFile = new PlaylistFile(newPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile
							.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.sytadex.warch.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.sytadex.warch.PlaylistManager.extra.FILENAME",
							playlistFileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first for this instance's onDestroy. commit() writes synchronously, so
		// readStatus in another component sees the value once this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.sytadex.warch.Audio68894.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.sytadex.warch.Audio68894.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries status as it is at call time, so callers set the failure status before
		// calling.
		broadcastIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (oldPlaylistId != null) {
			broadcastIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID",
					oldPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
