/*
 * Handles playlist loading, expansion and saving on the IntentService worker thread, taking queued
 * intents one by one, while onStartCommand on the main thread handles CANCEL at once so it can
 * flag running work. LOAD reads a PlaylistFile and rejects it when too old, EXPAND rebuilds the
 * static current playlist through a PlaylistExpander with extra tracks from four string array
 * resources, and SAVE writes the current playlist with a new PlaylistFile. Successful LOAD and
 * EXPAND set the static currentPlaylist before broadcasting. setStatus records each PlaylistStatus
 * and commits it to a private preferences file, which the static readStatus helpers read from any
 * context.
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

public class Audio68725_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it survives individual service instances and is shared through getCurrentPlaylist
     * and setCurrentPlaylist; LOAD and EXPAND overwrite it only when they succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED intent send its
     * name, so it must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this task cancelled
     * while onHandleIntent may be using it on the worker thread. Holds the PlaylistFile of the
     * latest load or save.
     */
    private volatile PlaylistFile storage;
    /**
     * Volatile for the same cross-thread cancel as storage; the last expander stays here after its
     * expansion ends.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this and nothing in this class clears it, so each later LOAD or
     * EXPAND this instance handles reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio68725_PlaylistManager()
    {
        // IntentService gives this name to its worker thread.
        super("Audio68725_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until setStatus has written a STATUS key. setStatus stores the enum name, so
     * valueOf turns it back into a constant; a string naming none would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.sytadex.warch.Audio68725.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Lets other code provide the playlist that EXPAND extends and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These checks use the committed status, not the field, so they need no handle on a running
     * service; the value is whatever setStatus last committed and persists after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus currStatus = readStatus(context);
        return (currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currStatus = readStatus(context);
        return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currStatus = readStatus(context);
        return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While status is SAVING the storage task is not touched, so a write in progress continues;
     * otherwise a pending or running file task is marked cancelled through its state, and a
     * pending or running expansion is cancelled through its own method.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (storage != null)
                if (storage.isPending() || storage.isRunning())
                    storage.state = TaskState.CANCELLED;
        }

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag a task still running
     * in onHandleIntent. The CANCEL intent is still handed to super and queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.sytadex.warch.Audio68725.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (storage != null)
                    storage.state = TaskState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // After this stop request onDestroy runs and cancels again any storage or expander
                // task still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every branch sets a starting status, works, then sets a final status before it broadcasts;
     * since intents are handled one at a time, LOAD, EXPAND and SAVE never overlap within one
     * instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.sytadex.warch.Audio68725.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, one day; zero or a negative value disables the
                // staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and ends in ERROR_LOADING through the
                // generic ERROR broadcast.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Tested after loadPlaylist returns: a cancelled file task leaves the status
                    // at LOADING, and this branch turns it into CANCELLED_LOADING. The expander
                    // test catches an expansion cancelled earlier in this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcast success
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sytadex.warch.Audio68725.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sendBroadcast so a receiver calling getCurrentPlaylist
                            // sees the new playlist; the status remains FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // broadcast failure
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.sytadex.warch.Audio68725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(errorIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.sytadex.warch.Audio68725.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = null;

                String errPlaylistId = null;

                Playlist playlist = null;

                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have set one; if not, the request ends in ERROR_EXPANDING with no playlist
                // id.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    // Saved so each later error broadcast can name the playlist even when
                    // expansion produces nothing.
                    errPlaylistId = oldPlaylist.getId();

                    // Each id must name a string array resource. The default 0 names none, and
                    // the expansion then ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");
                    // A missing filename extra is null, which passes the empty-string test, so
                    // with the boolean extra true savePlaylist still runs and ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename)
                                        && intent.getBooleanExtra("com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Only a CANCEL already received stops here; a cancel arriving during the
                    // build is caught by the isCancelled test afterwards.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        return;
                    }
                    else
                    {
                        if (oldPlaylist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // Stored in the field before the resource ids are checked, so
                                // CANCEL and onDestroy can reach it; it carries over the old
                                // playlist's id and name.
                                expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
                                if (expander != null && filesResId != 0 && titlesResId != 0
                                        && descriptionsResId != 0 && trackTypesResId != 0)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The result keeps the old description, timestamp, tracks and
                                    // settings and appends tracks from the four arrays, given in
                                    // files, titles, descriptions, track types order.
                                    playlist = expander
                                                .setDescription(oldPlaylist.getDescription())
                                                .setTimestamp(oldPlaylist.getTimestamp())
                                                .setTracks(oldPlaylist.getTracks())
                                                .setSettings(oldPlaylist.getSettings())
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set and broadcast before any save, so receivers see
                        // PLAYLIST_EXPANDED first and the status then goes through SAVING to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sytadex.warch.Audio68725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(playlist, saveFilename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.sytadex.warch.Audio68725.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again on its own; a null current playlist or missing
                // filename leads it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.sytadex.warch.Audio68725.PlaylistManager.action.CANCEL".equals(action))
            {
                //
                // action handled in onStartCommand
                //
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise null, with the status
     * giving the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING unchanged when the file task
     * was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Put in the field before loading so CANCEL and onDestroy can mark it cancelled during the
        // load.
        storage = new PlaylistFile();
        if (storage != null)
        {
            try
            {
                // Read before load, so time spent loading is not added to the file's age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (storage.isCancelled() || storage.isFailed())
                {
                    //
                    // cancelled or failed
                    //
                    if (storage.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long age = (now - storage.timestamp);
                    // A future timestamp yields a negative age and is stale too. Example: now
                    // 20,000, timestamp 12,000, maxAge 5,000 gives age 8,000, so STALE; with
                    // maxAge 0 the same file is read and FRESH.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must precede the
                // general one to report NOT_FOUND rather than ERROR_LOADING.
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

    /**
     * On success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null
     * or empty filename, or an IOException from save all reach ERROR_SAVING and the generic ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        //
        // bail if nothing to do
        //
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Having SAVING set makes onDestroy leave the storage task alone during the write.
            setStatus(PlaylistStatus.SAVING);

            //
            // create the storage object that will do the saving
            //
            storage =
                    new PlaylistFile(playlist);
            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //
                    // broadcast success
                    //
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.sytadex.warch.Audio68725.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        //
        // broadcast failure
        //
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the name of the current status field, so every caller sets its status first; filename
     * and playlist id go in only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        //
        // broadcast failure
        //
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.sytadex.warch.Audio68725.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorIntent);
    }

    /**
     * Updates the field, then writes the same preferences file and STATUS key that readStatus
     * reads. commit() writes synchronously, so a readStatus after this returns sees the new value;
     * its boolean result is not checked.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        //
        // persist the status so that it can be queried later
        //
        SharedPreferences prefs = getSharedPreferences("com.sytadex.warch.Audio68725.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
