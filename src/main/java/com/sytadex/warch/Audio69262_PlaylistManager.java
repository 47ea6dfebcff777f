/*
 * Runs playlist jobs on a background worker thread: loading a playlist file under an age limit,
 * expanding the held playlist with tracks from four string-array resources, and saving it.
 * onHandleIntent dispatches each queued intent by action and reports outcomes as broadcasts
 * carrying a filename, playlist id or status name. The playlist sits in a static field, so expand
 * and save act on whatever the last load, expand or setPlaylist left there. setStatus mirrors each
 * status into private shared preferences, where the static readStatus checks read it. A cancel
 * intent is caught in onStartCommand and flags the store or expander through volatile fields.
 */
package com.sytadex.warch;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued start intents to onHandleIntent one at a time on a single worker
 * thread, so a load, expand and save sent in that order run in that order, while onStartCommand
 * still runs on the main thread as each intent arrives.
 */
public class Audio69262_PlaylistManager extends IntentService {
    /**
     * Callers put these action strings on start intents; each carries this class's own tag in its
     * prefix.
     */
    private static final String ACTION_LOAD = "com.sytadex.warch.Audio69262.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.sytadex.warch.Audio69262.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.sytadex.warch.Audio69262.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sytadex.warch.Audio69262.PlaylistManager.action.SAVE";
    /**
     * Extra keys serve both incoming intents and outgoing broadcasts: EXTRA_FILENAME, for one,
     * names the file in a LOAD request and again in the LOADED reply.
     */
    private static final String EXTRA_FILENAME = "com.sytadex.warch.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT added. Cancellations and invalid
     * requests go out as ACTION_ERROR, while a load that finds nothing usable goes out as
     * PLAYLIST_NOT_LOADED.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.sytadex.warch.Audio69262.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private shared-preferences file that holds the persisted status under
     * KEY_STATUS.
     */
    private static final String NAME = "com.sytadex.warch.Audio69262.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.sytadex.warch.PlaylistManager.extra.STATUS";
    /**
     * Static so it outlives each service instance and is reachable through getPlaylist and
     * setPlaylist; a successful load or expand replaces it, and ACTION_SAVE writes it out.
     */
    private static Playlist playlist = null;
    /**
     * Last status set on this instance; broadcastError reads it, so setStatus has to run before
     * each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled; // Has the service been cancelled?
    /**
     * Current file task, replaced by each load and each save; onStartCommand and onDestroy mark it
     * cancelled from outside the worker thread.
     */
    private volatile PlaylistFile store;
    /**
     * Expander from the latest EXPAND, kept in a field so a cancel can reach it while build runs.
     */
    private volatile PlaylistExpander expander;

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Audio69262_PlaylistManager() {
        super("Audio69262_PlaylistManager");
    }

    // Static methods
    static Playlist getPlaylist() {
        // Returns the shared reference itself, so callers see the same object a later load or
        // expand replaces.
        return playlist;
    }

    // Read playlist manager status
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than an instance field, so any context can ask without
        // a running service; UNKNOWN comes back when nothing was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String statusName = sharedPreferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets a caller place a playlist before sending EXPAND or SAVE, both of which read the static
     * field.
     */
    static void setPlaylist(Playlist newPlaylist) {
        Audio69262_PlaylistManager.playlist = newPlaylist;
    }

    // Check if playlist manager is expanding a playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Check if playlist manager is loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Status is read once into a local so both comparisons test the same value.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Check if playlist manager is saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Methods for this class
    // Load playlist from file. Returns null if the file is missing, stale or can't be read
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // On return the status is STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the store reports
        // cancellation without throwing, the status is left unchanged and null is returned.
        Playlist loadedPlaylist = null;
        // The store is published to the field before loading so a cancel arriving mid-load can
        // mark it CANCELLED.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of this
                // request rather than after a slow read.
                long currentTimeMillis = System.currentTimeMillis();
                // Load playlist
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) { // Not cancelled or failed?
                    // Age is now minus the file's stored timestamp. With the default limit of
                    // 86400000 ms, a file 90000000 ms old is STALE and one 1000 ms old goes on to
                    // readPlaylist. A limit of zero or less turns the check off; a negative age, a
                    // timestamp later than now, also counts as stale.
                    long ageMillis = currentTimeMillis - store.timestamp;
                    // Playlist old?
                    if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);  // Set status of playlist manager
                    } else { // Playlist is not old
                        // The playlist is parsed only when fresh, so a stale file returns null and
                        // the caller broadcasts NOT_LOADED with STALE.
                        loadedPlaylist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // Set status of playlist manager
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); // Set status of playlist manager
            }
        }
        return loadedPlaylist;
    }

    // Save playlist to file
    private void savePlaylist(Playlist playlist, String filename) {
        //noinspection ConstantConditions
        if (playlist == null
                || filename == null || "".equals(filename)) {
            // Bad input ends at ERROR_SAVING with an error broadcast instead of an exception; the
            // filename goes into the broadcast only when it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again here because the EXPAND path reaches this method without passing
        // through ACTION_SAVE.
        setStatus(PlaylistStatus.SAVING); // Set status of playlist manager
        // The new store replaces any load store in the field, so a later cancel or onDestroy sees
        // the save.
        store = new PlaylistFile(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            // SAVED is persisted before the broadcast so a receiver calling readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED); // Set status of playlist manager
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // Broadcasts the Intent
            sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Set status of this class
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it; commit writes synchronously, so
        // once this returns readStatus elsewhere returns the new value.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(NAME,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name; filename and playlist id are optional and
     * left out when null, so receivers have to check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent
        sendBroadcast(broadcast);
    }

    // IntentService method overrides
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store while status is SAVING is left alone, so a save in progress is not cut off;
        // otherwise a pending or running store is marked CANCELLED by writing its state directly.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isPending() || store.isRunning())) {
            // Cancel store
            store.state = TaskState.CANCELLED;
        }
        // The expander is cancelled through its own method, and only while still pending or
        // running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel expander
            expander.cancel();
        }
        super.onDestroy();
    }

    // Called on a worker thread by IntentService to perform background work.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            // An action matching no branch falls through and does nothing.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is 86400000 ms, one day; pass zero or a negative value to
                // accept a file of any age.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over a result: even a fully read playlist is dropped and
                    // the shared playlist kept as it was when any flag shows cancelled.
                    if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); // Set status of playlist manager
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist, and before the
                            // broadcast, so a receiver calling getPlaylist gets the new one.
                            playlist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Broadcasts the Intent
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Failed to load playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status names the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING); // Set status of playlist manager
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other checks see it before
                // any resource is read.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist;
                // The static playlist is copied to a local so the whole expansion works on one
                // object even if setPlaylist runs meanwhile.
                Playlist originalPlaylist = playlist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.getId();
                    // All four array resource ids must be supplied. The default 0 is not a valid
                    // resource id, and the expansion then ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then ends at
                    // ERROR_SAVING; saving is off unless the extra is true.
                    boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel on this instance stops the expand before any expander is
                    // made, and the method returns at once.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());
                        return;
                    } else if (originalPlaylist != null) {
                        // Load resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // cancel can reach it during build.
                            expander = new PlaylistExpander(originalPlaylist.getId(),
                                    originalPlaylist.getName());
                            if (expander != null && filesResId != 0 && titlesResId != 0
                                    && descriptionsResId != 0 && trackTypesResId != 0) {
                                // The four arrays are read whole and passed together to addTracks;
                                // the chain copies description, category, type and timestamp from
                                // the original, while id and name go to the constructor.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = expander
                                        .setDescription(originalPlaylist.getDescription())
                                        .setCategory(originalPlaylist
                                                .getCategory())
                                        .setType(originalPlaylist.getType())
                                        .setTimestamp(originalPlaylist.getTimestamp())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancelled expander wins even when build returned a playlist, so the shared
                    // playlist stays the original.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Set status of playlist manager
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED); // Set status of playlist manager
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers calling getPlaylist see it.
                            playlist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            // Broadcasts the Intent
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast on the same worker thread, so
                        // the persisted status moves on to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING); // Set status of playlist manager
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no playlist held there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING); // Set status of playlist manager
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before validation; savePlaylist moves it to ERROR_SAVING when no
                // playlist is held or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while the worker is still busy with an earlier intent instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flags are set before stopSelf so the worker, which checks them after loading and
            // around expanding, reports CANCELLED_LOADING or CANCELLED_EXPANDING.
            cancelled = true;
            // Unlike onDestroy, this marks the store cancelled even while it is saving.
            if (store != null) {
                // Cancel store if not null
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever store or expander is
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
