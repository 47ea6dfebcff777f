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
 * Intents other than ACTION_CANCEL are handled one at a time on a single worker thread. The status
 * is kept in SharedPreferences so other components can poll it with readStatus().
 */
public class Audio71481_PlaylistManager extends IntentService
{
    // These are the actions to which this service responds.
    // They are:
    //      ACTION_LOAD - specify an incoming FILENAME extra
    //          The FILENAME contains the file path and name of the saved playlist
    //          An optional MAX_AGE_MILLISECS extra limits the age of the saved playlist
    //      ACTION_EXPAND - specify in incoming extras:
    //              FILENAME, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
    //              TRACK_TYPES_RES_ID and SAVE_AFTER_EXPANDING
    //          The FILENAME contains the file path and name of the saved playlist
    //          The RES_ID extras contain the resource ids for the string arrays
    //              that contain specific track data.
    //      ACTION_SAVE - specify an incoming FILENAME extra
    //          The FILENAME contains the file path and name of the saved playlist
    //      ACTION_CANCEL - cancels the current work and stops the service
    //
    // The service sends these broadcasts which an application can receive:
    //      ACTION_PLAYLIST_LOADED - the specified file contained a playlist
    //      ACTION_PLAYLIST_NOT_LOADED - other (does not exist, stale, etc.)
    //      ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED and ACTION_PLAYLIST_ERROR
    public final static String ACTION_LOAD =
            "com.sytadex.warch.Audio71481.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND =
            "com.sytadex.warch.Audio71481.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE =
            "com.sytadex.warch.Audio71481.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL =
            "com.sytadex.warch.Audio71481.PlaylistManager.action.CANCEL";

    // Broadcast Actions - listen for them
    // This service sends broadcasts when the status of the
    // playlist changes.  Any listener activities can act accordingly.
    public final static String ACTION_PLAYLIST_LOADED =
            "com.sytadex.warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED =
            "com.sytadex.warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED =
            "com.sytadex.warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED =
            "com.sytadex.warch.Audio71481.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_ERROR =
            "com.sytadex.warch.Audio71481.PlaylistManager.broadcast.ERROR";

    // These are extras sent with Intents used by the PlaylistManager
    public final static String EXTRA_FILENAME =
            "com.sytadex.warch.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS =
            "com.sytadex.warch.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID =
            "com.sytadex.warch.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID =
            "com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences file and key holding the service status
    private final static String PLAYLIST_PREFS_FILENAME =
            "com.sytadex.warch.Audio71481.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";


    public Audio71481_PlaylistManager()
    {
        // This name is given to the worker thread.
        super( "Audio71481_PlaylistManager" );
    }

    // Instance variables
    private static Playlist currentPlaylist = null;

    private volatile PlaylistFile fileStore;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

       // Convenience method for clients to access the static current playlist
    static Playlist getCurrentPlaylist()
    {
        return( currentPlaylist );
    }

    /*
      Loads the saved playlist unless it is older than maxAge (maxAge <= 0 means any age)
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist playlist = null;
        fileStore = new PlaylistFile();
        if ( fileStore != null )
        {
            try
            {
                // Get the cached playlist
                long now = System.currentTimeMillis();
                fileStore.load( this, filename );
                // A cancelled read sets no status here; the caller reports it as
                // CANCELLED_LOADING. A failed read is ERROR_LOADING.
                if (( (fileStore.isCancelled()) || (fileStore.isFailed()) ))
                {
                    // Cancelled or failed, nothing to load
                    if ( fileStore.isFailed() )
                    {
                        this.setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                }
                else
                {
                    // Use it only if it's not too old
                    long age = now - fileStore.timestamp;
                    // A maxAge of zero or less accepts any age. Otherwise a negative age
                    // (timestamp in the future) counts as stale. With the default 86400000 ms, a
                    // file written 90000000 ms ago is STALE and one written 3600000 ms ago is
                    // FRESH.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = fileStore.readPlaylist( this );
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ex )
            {
                ex.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return( playlist );
    }

    /*
       Reads the last status stored by the service
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        // Get handle to the SharedPreferences used to read state changes
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is UNKNOWN if the service has never stored one.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE );
        if (( sharedPrefs != null ) && ( sharedPrefs.contains( PREF_STATUS )))
        {
            // Only setStatus() writes this key, always with name(), so valueOf() receives a valid
            // constant name.
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return( status );
    }

  /*
      Replaces the static current playlist.
   */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /*
       Utility method to determine if Expanding the playlist from outside the Service
      */
    static boolean isExpanding( ContextWrapper context )
    {
        // Get the current status of the service
        PlaylistStatus status = readStatus( context );
        return (status == PlaylistStatus.EXPANDING);
    }

    /*
        Utility method to determine if we are currently Loading or Expanding
     */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        // Get the current status of the service
        PlaylistStatus status = readStatus( context );
        return (( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    /*
        Utility method to determine if we are currently Saving or Expanding
     */
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        // Get the current status of the service
        PlaylistStatus status = readStatus( context );
        return (( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    // OVERRIDES
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel any running processes
        if ( status != PlaylistStatus.SAVING )
        {
            if ( ( fileStore != null ) && ( fileStore.isPending() || fileStore.isRunning() ))
            {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        if (( expander != null ) && ( expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            // Determine what caused the intent
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                this.setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default maximum age is 24 hours: 24 × 60 × 60 × 1000 = 86400000 ms.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                if (( filename != null ) && !( "".equals( filename )))
                {
                    // Load the file
                    final Playlist playlist = this.loadPlaylist( filename, maxAge );
                    // The cancel flag and both task states are checked because ACTION_CANCEL is
                    // handled on the main thread while this runs. Any one of them set means the
                    // load is reported as CANCELLED_LOADING with an error broadcast, even when a
                    // playlist was read.
                    if ((! this.cancelled) && 
                        (( this.fileStore == null ) || (! this.fileStore.isCancelled())) && 
                        (( this.expander == null ) || (! this.expander.isCancelled())))
                    {
                        // Send an end-state status broadcast
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                // Publish the loaded playlist and notify listeners
                                Intent replyIntent = new Intent();
                                replyIntent.setAction( ACTION_PLAYLIST_LOADED );
                                replyIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Assigned before the broadcast so receivers calling
                                // getCurrentPlaylist() see the loaded playlist; a failed load
                                // keeps the previous one.
                                currentPlaylist = playlist;
                                replyIntent.putExtra( EXTRA_FILENAME, filename );
                                this.sendBroadcast( replyIntent );
                            }
                        }
                        else
                        {
                            Intent replyIntent = new Intent();
                            replyIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                            replyIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING,
                            // or FRESH if the file yielded no playlist.
                            replyIntent.putExtra( EXTRA_STATUS, this.status.name() );
                            replyIntent.putExtra( EXTRA_FILENAME, filename );
                            this.sendBroadcast( replyIntent );
                        }
                    }
                    else
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( filename, null );
                    }
                }
                else // Invalid filename
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                this.setStatus( PlaylistStatus.EXPANDING );
                // Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist()
                // must come first. With none, ERROR_EXPANDING is broadcast without a filename or
                // playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String originalPlaylistId = playlist.getId();

                    // Get the resource ids for the string arrays with track information
                    // If any are not included in the intent, then the default resId
                    // is 0, and the expansion ends in ERROR_EXPANDING
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );

                    // Save after expanding only if requested and the filename isn't empty
                    final boolean saveAfterExpanding =
                            (( !"".equals( filename )) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));

                    // Expand the playlist using a new PlaylistExpander
                    Playlist expandedPlaylist = null;
                    if ( this.cancelled )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, playlist.getId() );
                        return;
                    }
                    else if ( playlist != null )
                    {
                        // Get the resources
                        Resources res = this.getResources();
                        if ( res != null )
                        {
                            // Create our PlaylistExpander
                            this.expander = new PlaylistExpander( playlist.getId(), playlist.getName() );
                            if (( expander != null ) && ( filesResId != 0 ) && ( titlesResId != 0 ) &&
                                ( descriptionsResId != 0 ) && ( trackTypesResId != 0 ))
                            {
                                // Call expander in a chain to make the call to expand
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );

                                expandedPlaylist = this.expander
                                        .setDescription( playlist.getDescription() )
                                        .setCategory( playlist.getCategory() )
                                        .setLanguage( playlist.getLanguage() )
                                        .setVersion( playlist.getVersion() )
                                        .addTracks( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }

                    // Send an end-status notification.
                    if (( this.expander != null ) && ( this.expander.isCancelled() ))
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, originalPlaylistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        // Replace the currentPlaylist now it's expanded
                        this.setStatus( PlaylistStatus.EXPANDED );

                        if ( expandedPlaylist != null )
                        {
                            // Broadcast a reply to the activity
                            Intent replyIntent = new Intent();
                            replyIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                            replyIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is replaced before sendBroadcast() so receivers
                            // calling getCurrentPlaylist() get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            replyIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
                            this.sendBroadcast( replyIntent );
                        }

                        // Save the playlist afterward if requested
                        if ( saveAfterExpanding )
                        {
                            this.savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else
                    {
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        this.broadcastError( null, originalPlaylistId );
                    }
                }
                else
                {
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                this.setStatus( PlaylistStatus.SAVING );
                // currentPlaylist is null until a load succeeds or setCurrentPlaylist() is called;
                // a save before that reports ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ));
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Handled in onStartCommand()
            }
        }
    }

    /*
    Saves the playlist to the given file and broadcasts the result.
 */
    private void savePlaylist( Playlist playlist, String filename )
    {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING. A null filename is left out of the error broadcast.
        if (( playlist != null ) && ( filename != null ) && !( "".equals( filename )) )
        {
            this.setStatus( PlaylistStatus.SAVING );
            this.fileStore = new PlaylistFile( playlist );
            if ( fileStore == null )
            {
                return;
            }

            try
            {
                fileStore.save( this, filename );
                this.setStatus( PlaylistStatus.SAVED );

                // Notify the activity we saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                this.sendBroadcast( broadcastIntent );
                return;
            }
            catch ( IOException ex )
            {
                ex.printStackTrace();
            }
        }

        this.setStatus( PlaylistStatus.ERROR_SAVING );
        this.broadcastError( filename, null );
    }

    /*
         Helper method sets the status and stores it in the shared preferences
         so that other classes can read it.
     */
    private void setStatus( PlaylistStatus status )
    {
        // Note that this IntentService runs in its own background thread.
        // All setStatus() calls are from that thread.  Other classes
        // can read the state by calling readStatus().
        this.status = status;

        // Save the current state
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE );
        if ( sharedPrefs != null )
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if ( editor != null )
            {
                // Save the current status for the activity
                editor.putString( PREF_STATUS, status.name() );
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows; only the worker thread calls this.
                editor.commit();
            }
        }
    }

    /*
       Helper method to send a broadcast back to the application's UI
       component for any error condition.
       No filename or playlistId indicates no playlist was available.
     */
    private void broadcastError( String filename, String playlistId )
    {
         Intent replyIntent = new Intent();
        replyIntent.setAction( ACTION_PLAYLIST_ERROR );
        replyIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The current status field is sent, so callers set the status before calling this.
        replyIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
        {
            replyIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null )
        {
            replyIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        sendBroadcast( replyIntent );
    }

    /*
       Override onStartCommand to handle ACTION_CANCEL Intents differently.
       Canceling goes beyond our own IntentQueue mechanism, which could block
       until it's our turn to cancel.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) )
            {
                // onStartCommand() runs on the main thread as soon as the intent arrives, ahead of
                // queued intents. The volatile flag and task states carry the cancel to the worker
                // thread.
                this.cancelled = true;

                // Cancel any current processors
                if ( fileStore != null )
                {
                    this.fileStore.state = TaskState.CANCELLED;
                }

                if ( expander != null )
                {
                    this.expander.cancel();
                }

                // Now Shutdown this service immediately.
                // We assume onDestroy() will take care of
                // any other canceling and cleanup.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent() does nothing with it.
        return super.onStartCommand( intent, flags, startId );
    }
}
