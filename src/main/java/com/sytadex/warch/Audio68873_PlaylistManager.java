/*
 * Loads, expands and saves a playlist on a background worker, one request at a time, recording
 * progress as a status held in a field and in private shared preferences and announcing each
 * result by broadcast. A CANCEL intent is handled on the main thread in onStartCommand, where it
 * sets a flag and cancels the current PlaylistFile and PlaylistExpander; LOAD, EXPAND and SAVE are
 * handled later in onHandleIntent. A static field holds the current playlist, which EXPAND extends
 * and SAVE writes, so a LOAD or setCurrentPlaylist has to come first. Callers set the status
 * before broadcastError, because the error intent carries it.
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

/**
 * As an IntentService, requests run in arrival order on one worker thread, so two operations never
 * run at the same time within an instance.
 */
public class Audio68873_PlaylistManager extends IntentService {

    /**
     * Latest value from setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised only by CANCEL and never lowered, so later LOADs here, and later EXPANDs that find a
     * current playlist, end as cancelled; saves do not look at it.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances in the process and not persisted; null until a successful LOAD or a
     * call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load or save; kept in a field so the main thread can mark it cancelled.
     */
    private volatile PlaylistFile store;
    /**
     * Set by each EXPAND that reaches the builder; a LOAD also checks it, so an expander cancelled
     * earlier in this instance turns a later LOAD into CANCELLED_LOADING.
     */
    private volatile PlaylistExpander expander;


    /**
     * Reads the persisted status, giving UNKNOWN when none has been written; setStatus only stores
     * constant names, so valueOf finds a match for them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.sytadex.warch.Audio68873.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {

            s = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));

        }

        return s;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Every query rereads the preferences rather than a field, so no running instance is needed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus s = readStatus(context);

        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus s = readStatus(context);

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;

    }


    /**
     * The string becomes the name of the IntentService worker thread.
     */
    public Audio68873_PlaylistManager() {
        super("Audio68873_PlaylistManager");

    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * While the status is SAVING the store is left alone so its write can complete; otherwise a
     * pending or running store is marked cancelled. An active expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {

        // Cancel file read/write operation if necessary
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }

        // Cancel expand operation if necessary
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }



    /**
     * Handled on the main thread ahead of the queue, so CANCEL reaches running work immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.sytadex.warch.Audio68873.PlaylistManager.action.CANCEL".equals(action)) {

                // When the action is "CANCEL", we set the
                // "cancelled" flag, which is checked by onHandleIntent(),
                // and interrupt any operations that are already running.

                this.cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // After this the intent is still passed to super and queued, where onHandleIntent
                // matches no branch for CANCEL.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }



    /**
     * Executes on the worker thread; each action is independent, and unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.sytadex.warch.Audio68873.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.sytadex.warch.PlaylistManager.extra.FILENAME");

                // 86400000 ms is one day; passing zero or a negative number disables the freshness
                // check.
                long maxAge = intent.getLongExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty name fails with ERROR_LOADING before any file access; only the
                // empty string is included in the error intent.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;

                }

                Playlist pl = loadPlaylist(filename, maxAge);

                // Report cancellation
                if (cancelled ||
                        (store != null && store.isCancelled())
                                ||
                        (expander != null && expander.isCancelled())) {

                    // Runs after the load returns, so a CANCEL received during the read replaces
                    // the status and drops any playlist read; currentPlaylist is untouched.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;

                }

                // The status remains FRESH from loadPlaylist; the broadcast alone signals success.
                if (pl != null) {

                    currentPlaylist = pl;

                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction(
                            "com.sytadex.warch.Audio68873.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(loadedIntent);

                } else {

                    // Receivers learn the cause from STATUS, for example STALE or NOT_FOUND.
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(
                            "com.sytadex.warch.Audio68873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS",
                            status.name());
                    notLoadedIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME",
                            filename);

                    sendBroadcast(notLoadedIntent);

                }

            } else if ("com.sytadex.warch.Audio68873.PlaylistManager.action.EXPAND".equals(action)) {

                // Without a current playlist the outer else reports ERROR_EXPANDING and the error
                // intent carries no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                String id = null;

                if (pl != null) {

                    id = pl.getId();

                    // All four IDs must name string-array resources; the default 0 names none,
                    // and the expansion then ends in ERROR_EXPANDING.
                    int filesResId =
                            intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId =
                            intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descrsResId =
                            intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId =
                            intent.getIntExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");

                    // Saving is skipped for an empty FILENAME; for a missing one the flag alone
                    // decides, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                                    &&
                                    intent.getBooleanExtra(
                                            "com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);


                    // A CANCEL received before this point means no resources are read and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                        pl = null;
                        return;
                    } else if (pl != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Assigned to the field so CANCEL and onDestroy can cancel this
                            // expansion.
                            expander = new PlaylistExpander(pl.getId(),
                                    pl.getName());

                            if (expander != null && filesResId != 0 && titlesResId != 0
                                    && descrsResId != 0 && trackTypesResId != 0) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                // Tracks, position, repeat and shuffle modes are carried over,
                                // then the tracks from the four arrays are appended; build()
                                // yields the new playlist, which is not published until after the
                                // cancellation check.
                                pl = expander.setTracks(pl.getTracks())
                                        .setPosition(pl.getPosition())
                                        .setRepeatMode(pl.getRepeatMode())
                                        .setShuffleMode(pl.getShuffleMode())
                                        .addTracks(files, titles, descrs, types)
                                        .build();


                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }


                    // Report cancellation
                    if (expander != null && expander.isCancelled()) {  // (May have been
                                                                       // interrupted)
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancelled expander discards even a finished build, leaving
                        // currentPlaylist as it was.
                        broadcastError(null, id);
                        return;
                    }

                    if (pl != null) {

                        // After a requested save the status ends as SAVED or ERROR_SAVING instead
                        // of EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        currentPlaylist = pl;

                        Intent expandedIntent = new Intent();

                        expandedIntent.setAction(
                                "com.sytadex.warch.Audio68873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra(
                                "com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID",
                                pl.getId());

                        sendBroadcast(expandedIntent);

                        // Save playlist if requested

                        if (saveAfterExpanding) {
                            // The expanded broadcast goes out before the save starts.
                            savePlaylist(pl, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);

                }


            } else if ("com.sytadex.warch.Audio68873.PlaylistManager.action.SAVE".equals(action)) {

                // The playlist saved is the one in currentPlaylist at the moment this intent runs.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = currentPlaylist;

                String filename =
                        intent.getStringExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME");

                savePlaylist(pl, filename);

            }

        }
    }


    /**
     * Null means no usable playlist: stale, missing, failed or cancelled, with the status telling
     * which, except that a cancelled load leaves the status to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist pl = null;

        store = new PlaylistFile();

        if (store != null) {

            try {

                // Captured before reading so the read time is not added to the age.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (store.isCancelled() || store.isFailed()) {  // (May have been interrupted)
                    if (store.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age = now - store.timestamp;

                // For maxAge 86400000 and a file written 1000 ms ago, age is 1000 and the playlist
                // is read; at age 86400001, or at any negative age, the status is STALE and
                // nothing is parsed.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);

                } else {

                    pl = store.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                }

            } catch (FileNotFoundException e) {

                // Caught ahead of IOException, its supertype, so a missing file is told apart from
                // other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return pl;

    }


    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a missing or empty name, or an
     * IOException each end in ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {

        if (pl != null && filename != null && !"".equals(filename)) {

            // The "cancelled" flag is not checked while saving.

            setStatus(PlaylistStatus.SAVING);

            // Placed in the field where CANCEL can reach it.
            store = new PlaylistFile(pl);


            if (store != null) {
                try {

                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();

                    savedIntent.setAction(
                            "com.sytadex.warch.Audio68873.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME",
                            filename);

                    sendBroadcast(savedIntent);
                    // Skips the error report that follows the if block.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }


    /**
     * Sets the field, then persists the name; commit blocks until written, so readStatus sees the
     * change right after.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.sytadex.warch.Audio68873.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS",
                        newStatus.name());

                editor.commit();

            }

        }

    }


    /**
     * Sends the ERROR action with the status set by the caller; each optional extra is added only
     * for a non-null argument.
     */
    private void broadcastError(String filename, String plId) {

        Intent errorIntent = new Intent();

        errorIntent.setAction("com.sytadex.warch.Audio68873.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (plId != null) {
            errorIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID",
                    plId);
        }

        sendBroadcast(errorIntent);

    }

}
