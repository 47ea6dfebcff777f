/*
 * Processes playlist LOAD, EXPAND and SAVE requests one after another on the IntentService worker
 * thread, announcing each outcome by broadcast. LOAD reads a file through PlaylistFile and checks
 * its age. EXPAND adds tracks from resource arrays to the static current playlist through
 * PlaylistExpander and may save the result. SAVE writes the current playlist to a file. setStatus
 * holds the status in a field and in private SharedPreferences, which the static readStatus
 * helpers query. CANCEL is applied on the main thread in onStartCommand through the volatile
 * fields.
 */
package com.sytadex.warch;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71656_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE need it to be set by an earlier
	 * LOAD or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the newest load or save, so a cancel reaches only that one.
	 */
	private volatile PlaylistFile playlistStore;
	/**
	 * Kept in a field so a main-thread CANCEL can reach an expansion in progress.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Never reset once set, so any later LOAD or EXPAND on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Gives UNKNOWN until something is stored; valueOf throws IllegalArgumentException for a
	 * string that is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must be the same preferences name that setStatus uses.
		SharedPreferences prefs = ctx.getSharedPreferences("com.sytadex.warch.Audio71656.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Reads only the last stored value, so after any finished load this returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Supplies the playlist for a later EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio71656_PlaylistManager() {
		// Name for the IntentService worker thread.
		super("Audio71656_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * Cancels any running load and expansion, but never interrupts a save in progress.
	 */
	@Override
	public void onDestroy() {
		// A running save keeps its store, but the expander below is cancelled regardless of
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// loadPlaylist checks isCancelled after load and then skips the age test.
					playlistStore.state = TaskState.CANCELLED;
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
	
	/*
	 * Cancellation is handled here rather than on the worker thread, so that it takes
	 * effect while another intent is still being processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After the cancel, super still queues this intent, and onHandleIntent does nothing with
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sytadex.warch.Audio71656.PlaylistManager.action.CANCEL".equals(action)) {
				// Read by onHandleIntent after a load and before an expansion starts.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; each action stores a working status first, then its outcome,
		// with a broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sytadex.warch.Audio71656.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms is 24 hours; zero or a negative value disables the age test.
				long ageSetting = intent.getLongExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null name leaves the ERROR broadcast without a FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, ageSetting);
					// Cancellation is checked first, so even a loaded playlist is discarded; a
					// cancelled expander from a previous EXPAND also counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before broadcasting, and the status stays FRESH as
							// loadPlaylist set it.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);	
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds the status set during loading: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			}

			/*
			 * EXPAND
			 */
			else if ("com.sytadex.warch.Audio71656.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist;
				// Without a current playlist, EXPAND ends as ERROR_EXPANDING with neither id nor
				// filename.
				final Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist != null) {
					final String existingPlaylistId = (existingPlaylist != null)? existingPlaylist.getId() : null;
					
					// An absent extra gives 0, which is not a valid resource id, so the expansion
					// ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// SAVE_AFTER_EXPANDING
					final String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to "", so it passes here, and savePlaylist
					// later reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)? intent.getBooleanExtra("com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					// Checked before any resources are read.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist != null ? existingPlaylist.getId() : null);
						return;
					}
					else if (existingPlaylist != null) {
						Resources res = null;
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						if ((res = getResources()) != null) {
							// Set before the build begins so expander.cancel() from the main
							// thread can reach it.
							expander = new PlaylistExpander(existingPlaylist.getId(), existingPlaylist.getName());
							// Any zero array id leaves newPlaylist null, which ends as
							// ERROR_EXPANDING.
							if (expander != null && filesResId != 0 && titlesResId != 0
									&& descriptionsResId != 0 && trackTypesResId != 0) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Starts the builder from the existing playlist's fields, then
								// appends the four resource arrays in one call.
								newPlaylist = expander
										.setDescription(existingPlaylist.getDescription())
										.setName(existingPlaylist.getName())
										.setTracks(existingPlaylist.getTracks())
										.setTimestamp(existingPlaylist.getTimestamp())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}
					// A cancel during the build outranks a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
					else if (newPlaylist != null) {
						// The expanded playlist becomes current before the broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							sendBroadcast(broadcast);
						}
						
						// Status then moves to SAVING and SAVED or ERROR_SAVING, with a further
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			/*
			 * SAVE
			 */
			else if ("com.sytadex.warch.Audio71656.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}

			/*
			 * CANCEL
			 */
			else if ("com.sytadex.warch.Audio71656.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled file; status records each case except
	 * a cancelled load that did not fail.
	 */
	private Playlist loadPlaylist(String _filename, long _maxAge) {
		Playlist playlist = null;
		// Assigned to the field first so cancels can reach it during load.
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			long loadStartMillis = 0L;
			try {
				// The age counts from the start of loading, not its end.
				loadStartMillis = System.currentTimeMillis();
				
				playlistStore.load(this, _filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Example with the default limit: 90,000,000 ms old is STALE, 3,600,000 ms old
					// is FRESH, and a timestamp after the start is STALE.
					long fileAge = loadStartMillis - playlistStore.timestamp;
					/* If a 'maxAge' setting was passed in, we will compare
					 * the age of the playlist file with that setting; a negative
					 * age counts as stale.
					 */
					if (_maxAge <= 0L || !(fileAge < 0L || fileAge > _maxAge)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.isFailed()) {
					// A store that is both cancelled and failed reaches this branch.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this handler must stay first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before any file work, with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist _playlist, String _filename) {
		if (_playlist != null && _filename != null && !"".equals(_filename)) {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy skips this store while the status is SAVING; CANCEL does not.
			playlistStore = new PlaylistFile(_playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, _filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", _filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(_filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the value once this returns; broadcastError
	 * reads the field, so call it afterwards.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.sytadex.warch.Audio71656.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * One shared ERROR action; the STATUS extra tells receivers which failure or cancellation
	 * occurred.
	 */
	private void broadcastError(String _filename, String _playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", status.name());
		if (_filename != null) {
			broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", _filename);
		}
		if (_playlistId != null) {
			broadcast.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
		}
		sendBroadcast(broadcast);
	}
}
