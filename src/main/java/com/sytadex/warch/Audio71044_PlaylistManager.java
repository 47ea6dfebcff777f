package com.sytadex.warch;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class will manage all the options for loading/saving/querying Playlists.
 */
public class Audio71044_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.sytadex.warch.Audio71044.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.sytadex.warch.Audio71044.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.sytadex.warch.Audio71044.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.sytadex.warch.Audio71044.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.sytadex.warch.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.sytadex.warch.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_FILES_RES_ID = "com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BCAST_PLAYLIST_LOADED = "com.sytadex.warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = "com.sytadex.warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = "com.sytadex.warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = "com.sytadex.warch.Audio71044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_MANAGER_ERROR = "com.sytadex.warch.Audio71044.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preference file name is unique to this class, so its STATUS entry stays separate from other
	 * managers'.
	 */
	private static final String M_PLAYLIST_PREFS = "com.sytadex.warch.Audio71044.PlaylistManager";
	private static final String M_PLAYLIST_STATUS = "STATUS";	
	
	/**
	 * Static, so it survives individual service instances and is shared across the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it is volatile. Nothing here clears it, so after one CANCEL every later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Audio71044_PlaylistManager()
	{
		super("Audio71044_PlaylistManager");
	}

	/**
	 * Uses the persisted status, so callers need only a context, not a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * UNKNOWN until setStatus first writes; afterwards the last stored status, which remains after
	 * the service stops.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read from a stored location
		SharedPreferences pref = context.getSharedPreferences(M_PLAYLIST_PREFS, MODE_PRIVATE);
		if (pref != null && pref.contains(M_PLAYLIST_STATUS))			
			status = PlaylistStatus.valueOf(pref.getString(M_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return 	status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
		
	}
	/**
	 * Load a playlist from a file, unless it is older than the given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Get the current time
				long now = System.currentTimeMillis();
				// Load the playlist from file
				playlistFile.load(this, filename);
				// When the file task was cancelled without an exception, the status stays as it
				// was and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// now was taken before loading, so read time does not add to the age. A zero
					// or negative maximum age disables the check; a timestamp ahead of now counts
					// as stale. Example: with the default 86400000 ms, a file stamped 90000000 ms
					// earlier is STALE and null is returned.
					long timeElapsed = now - playlistFile.timestamp;
					// Check that this file is not too stale
					if (maxAgeMillisecs <= 0 || timeElapsed >= 0 && timeElapsed <= maxAgeMillisecs)
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// This playlist is too stale
						setStatus(PlaylistStatus.STALE);
					}					
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Probably failed because file didn't exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set before the file task is created, since onDestroy leaves file work alone while
			// the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Create a PlaylistFile
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// problem saving file, or nothing to save
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		broadcastError(filename, null);			
	}

	/**
	 * Set the current PlaylistManager status and store it in SharedPeferences for
	 * others to read.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is read by broadcastError and onDestroy; the stored copy by readStatus. commit
		// is synchronous, so the value is persisted before any following broadcast.
		this.status = status;
		// Store it
		SharedPreferences pref = getSharedPreferences(M_PLAYLIST_PREFS, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(M_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Send a message to the UI that an error has occurred. Add as many "extras"
	 * as possible.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Do a broadcast.
		Intent broadcast = new Intent();
		// Sends whatever the status field holds, so the failure status must be set before calling
		// this.
		broadcast.setAction(BCAST_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
			// immediately instead of waiting behind queued work.
			if (ACTION_CANCEL.equals(action))
			{
				// Set the "cancelled" member variable; others check for this and will stop.
				cancelled = true;
				// Cancel any file or expansion work we know about
				if (playlistFile != null)
					playlistFile.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop the service.
				stopSelf();
			}
		}
		// CANCEL is still passed to super and queued; onHandleIntent has no branch for it, so
		// nothing further happens.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// First get the parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Check parameters
				if (filename == null || "".equals(filename))
				{
					// bad file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send a message to the UI. Add as any Extras as you can!
					broadcastError(filename, null);
				}
				else
				{
					// Playlist may or may not load
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the result, so a playlist loaded just before a cancel
					// is discarded and not published.
					if (cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled()))
					{
						// This asynchronous playlist loading has been cancelled or interrupted
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send a message to the UI. Add as any Extras as you can!
						broadcastError(filename, null);
					}
					// For the case where no playlist could be loaded
					else if (playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
					else if (playlist != null)
					{
						// the Playlist has been loaded
						// Inform the UI Thread that this file has been successfully loaded.
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist see the
							// loaded playlist.
							Audio71044_PlaylistManager.setCurrentPlaylist(playlist);
							// Add as many extras as you can
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist by using the given resource arrays
				// First get the parameters
				Playlist existingPlaylist = Audio71044_PlaylistManager.getCurrentPlaylist();
				// Expands whatever the last successful LOAD or EXPAND stored; if none, the outer
				// else reports ERROR_EXPANDING without an id.
				Playlist expandedPlaylist = null;
				if (existingPlaylist != null)
				{
					String playlistId = existingPlaylist.getId();
					
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces false; a null one keeps the extra's value and
					// later makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						// Playlist expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a message to the UI. Add as any Extras as you can!
						broadcastError(null, existingPlaylist.getId());
						return;
					}					
					else if (existingPlaylist != null && getResources() != null)
					{						
						// Create a PlaylistExpander
						expander = new PlaylistExpander(existingPlaylist.getId(), existingPlaylist.getName());
						if (expander != null && filesResId != 0 && titlesResId != 0
								&& descrResId != 0 && trackTypesResId != 0)
						{
							// Look up the string arrays for the files, titles, and descriptions
							Resources res = getResources();
							// The result keeps the stub's id, title, description, language, author
							// and artwork; its tracks come from these four arrays.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Expand the initial playlist with the new data,
							// copying the remaining data from the current 'stub' playlist
							expandedPlaylist = expander.setDescription(existingPlaylist.getDescription())
									.setLanguage(existingPlaylist.getLanguage())
									.setOwner(existingPlaylist.getOwner())
									.setArtwork(existingPlaylist.getArtwork())
									.addTracks(files, titles, descrs, trackTypes)
									.build();
						}
							
					}
	
					// Checked after build since a main-thread CANCEL can cancel the expander
					// mid-build.
					if (expander != null && expander.isCancelled())
					{
						// This asynchronous playlist expansion has been cancelled or interrupted
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a message to the UI. Add as any Extras as you can!
						broadcastError(null, playlistId);
					}
					// For the case where the expansion was unsuccessful
					else if (expandedPlaylist == null)
					{
						// Playlist expansion has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send a message to the UI. Add as any Extras as you can!
						broadcastError(null, playlistId);						
					}
					else if (expandedPlaylist != null)
					{					
						// Playlist expansion has been successful
						setStatus(PlaylistStatus.EXPANDED);
						 
						 // Inform the UI Thread that this file has been successfully expanded.
						 if (expandedPlaylist != null)
						 {
							 Intent broadcast = new Intent();
							 broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
							 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							 // Replaces the stub before the broadcast, so a later SAVE writes the
							 // expanded playlist.
							 Audio71044_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							 // Add as many extras as you can
							 broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							 sendBroadcast(broadcast);
						 }
						 
						 // Runs after the EXPANDED broadcast, so receivers get EXPANDED before
						 // SAVED or an error.
						 if (saveAfterExpanding)
						 {
							 savePlaylist(expandedPlaylist, filename);
						 }
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send a message to the UI. Add as any Extras as you can!
					broadcastError(null, null);
				}

				
				
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set even if savePlaylist then rejects its input and switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio71044_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is not interrupted; other running or pending file work and any active
		// expansion are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
