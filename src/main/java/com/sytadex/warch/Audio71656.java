/*
 * Shows a fixed list of audio tracks with music controls, and drives playback by sending start
 * intents to AudioService and AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate or, when those arrays name user files, loaded or expanded by
 * Audio71656_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns back into updateList
 * and attachPlaylist calls. onStart binds both services and registers four broadcast receivers;
 * onStop unbinds and unregisters them, so that pair must stay balanced. Shuffle and repeat modes
 * are kept in a shared preferences file and copied into both this activity's playlist and the
 * service's playlist. Row context menus and the track info dialog add per-track actions such as
 * ringtone, share, cache and metadata lookup.
 */
package com.sytadex.warch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener: onCreate registers it on the play, pause, prev, next,
 * shuffle and repeat views, and onClick dispatches on the view id.
 */
public class Audio71656 extends SherlockListActivity 
							   implements View.OnClickListener
{
	/**
	 * -1 means not resolved yet; onCreate asks ActivityHelper for the theme only while it is still
	 * -1, and the value also feeds the action bar and the share fallback text.
	 */
	int themeId = -1;
	/**
	 * Static, so every instance shares one helper; onCreate uses it to resolve the "classic" style
	 * for the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	private static boolean enabled = true;

	
	/**
	 * Replaced from PodcastPreferences in every onStart, so STREAM only holds before the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop whenever it is set.
	 */
	private ExpandTask loadTask;
	
	// info view
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set just before showDialog(3) and saved under "GettingTrackInfo", so a recreated activity
	 * still knows which item it was fetching; cleared in onDestroy and when an asset cannot be
	 * opened.
	 */
	AudioItem trackInfoItem;	// Non-null if WE initiated the request.
	/**
	 * The running metadata task for dialog 3 (InfoAsyncTask, AssetInfoTask or StreamInfoTask);
	 * onDestroy cancels it so it does not outlive the activity.
	 */
	ExpandTask expandTask;
	/**
	 * True when the track resource arrays include user files; it gates loading in onCreate,
	 * reloading in onRestart and saving in onStop, and it is carried across recreation in the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by updateList, which clears it once both a playlist and the service are present.
	 */
	boolean autoplayPending;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * ListView scroll state read in onRestoreInstanceState; onResume applies it once and then
	 * drops it.
	 */
	private Parcelable listState;
	
	// Refreshing
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps its refresh item at all.
	 */
	private boolean needRefresh;

	boolean showingTrackInfo;
	
	/**
	 * Added to each list row position to get the playlist index, in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected alike.
	 */
	private int listOffset;
	
	Playlist playlist;
	CacheStore cacheStore;
	
	// Music Controls
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	
	private ImageView backgroundImage;
	
	// Play button
	private ImageButton playButton;					// shows PLAY
	private ImageButton pauseButton;					// shows PAUSE
	
	// Status Text
	String statusText;

	// Audio Service
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	boolean serviceReady;
	
	AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * One toast is reused by showMessage, so quick repeated taps replace its text instead of
	 * queueing more toasts.
	 */
	private Toast toast = null;
	
	// Service binding
	boolean bound = false;
	/**
	 * Stops onStart from calling bindService a second time while a bind is still waiting for its
	 * connection; onStop clears it together with bound.
	 */
	private boolean bindRequested = false;
	
	// Context menu
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	// Options menu
	private boolean shareInMenu = true;
	
	boolean pending = false;
	
	/**
	 * Created on the UI thread when the activity is constructed; onPrepareDialog posts its error
	 * dialogs through it so they run after the current dialog call returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	
	//
	// Service Connection
	//
	
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);
	/**
	 * Bound in every onStart and unbound in every onStop, with no bound flag of its own.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	
	//
	// Progress updater
	//
	
	ProgressUpdater progressUpdater = new ProgressUpdater(new ProgressListener(this));

	/**
	 * Posted on the seek bar with a 1000 ms delay by updateControls while the service is playing.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);

	//
	// Handle Intents
	//
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super.onBackPressed, which may finish the activity.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	//
	// Implements View.OnClickListener
	//

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			// The activity's playlist is handed to the service and its state saved before the play
			// intent, so the service plays the list this screen shows; with no playlist the track
			// index extra falls back to 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.sytadex.warch.extra.TRACK_INDEX" , playlist != null ? playlist.getCurrentTrack() : 0);
					service.putExtra("com.sytadex.warch.extra.PLAYER_TYPE", 0);
					startService(service);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this same playlist the skip goes to the service;
				// otherwise only the local playlist's current track moves and the rows are
				// redrawn, and nothing starts playing.
				if (isPlayingPlaylist()) {
					// Send a skip message to the service.
					Intent service = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());				// prev
					startService(service);
				}
				else if (playlist != null) {
					playlist.skipToPrevious();
					@SuppressWarnings("rawtypes")
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}
			}
			else if (id == R.id.next) {
				// Same split as prev: service skip when it plays this playlist, otherwise a manual
				// local skip and a list redraw.
				if (isPlayingPlaylist()) {
					// Send a skip message to the service.
					Intent service = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());					// next
					startService(service);
				}
				else if (playlist != null) {
					playlist.skipToNext(SkipType.MANUAL);
					@SuppressWarnings("rawtypes")
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between its two modes, each change shown as a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap; for
				// example a tap while ONE_TRACK is set moves to ALL_TRACKS.
				RepeatMode mode = getRepeatMode();
				
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	//
	// Context Menu
	//
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
		// itemId is the list index
		int itemId = item.getItemId();
		int listIndex;
		Intent intent;
		
		// Menu items are added with the row position as their item id, so -1 is not one of ours
		// and goes to super.
		if (itemId != -1) {
			// This is a list index
			listIndex = itemId + listOffset;
			
			// Groups 1, 2, 3, 4 and 6 are the ones onCreateContextMenu builds (ringtone,
			// notification, alarm, share, info); the cases below also handle groups 11 to 19.
			switch (item.getGroupId()) {
			case 1:						// Ringtone
				if (ringtoneAllowed) {
					setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:						// Notification sound
				if (notificationAllowed) {
					setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:						// Alarm sound
				if (alarmAllowed) {
					setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:						// Share
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null) {
							// describeItem wraps the text in the listening_to string; the app name
							// is used only if that result is empty.
							String listeningTo = describeItem(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										ActivityHelper.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							// This should not happen!
				        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// This should not happen!
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

                    if (intent != null) {
                        startActivity(intent);
                    }
				}
				break;
				
			case 6:						// Info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null) {
						// Both branches only record the item and show the progress dialog;
						// onPrepareDialog for id 3 picks the metadata task by track type.
						if (selectedItem.getTrackType().isLiveStream()) {
							// Shoutcast stream or an .asx or .pls file; the metadata is
							// fetched when the dialog is prepared.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
						else {
							// Standard stream or Icecast stream; the metadata is
							// fetched when the dialog is prepared.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;
				
			case 11: 					// Cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					// Only cacheable, non-live items can be cached. With the cache service bound
					// it is called directly, otherwise a DOWNLOAD intent starts it; the third
					// argument mirrors the AUTOPLAY extra of the intent path (true here, false for
					// group 12), which AudioCacheServiceReceiver checks before playing.
					if (selectedItem != null && selectedItem.isCacheable() &&
							!selectedItem.getTrackType().isLiveStream()) {
						
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.getUri(), false, true);
						}
						else {
							intent = new Intent("com.sytadex.warch.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytadex.warch.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.sytadex.warch.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12: 					// Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listIndex);
					if (selectedItem != null && selectedItem.isCacheable() &&
							!selectedItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.getUri(), false, false);
						}
						else {
							intent = new Intent("com.sytadex.warch.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytadex.warch.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.sytadex.warch.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(listIndex);
				break;
			case 15:
				// Play track
				playTrack(listIndex);
				break;
				
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					// Pause acts only when the service holds this same playlist and the chosen row
					// is its current track; the resume flag is cleared so the pause is not undone
					// later.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(listIndex)) {
						audioService.saveState();
						audioService.setResumePending(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					// Same guard as pause: only the service's current track of this playlist can
					// be stopped from its row.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(listIndex)) {
						audioService.saveState();
						audioService.setResumePending(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18:
				// Reset
				if (audioService != null && playlist != null) {
					// For the service's current track, playback seeks to 0 and the stored progress
					// is zeroed; for any other row only the stored progress is zeroed, which needs
					// the cache service. For example, with the cache service unbound and the row
					// current, only seekTo(0) runs yet resetComplete is still true and the rows
					// are redrawn.
					boolean resetComplete = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(listIndex)) {
						audioService.saveState();
						audioService.setResumePending(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(listIndex), 0);
						}
						
						resetComplete = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(listIndex), 0);
						resetComplete = true;
					}
					
					if (resetComplete) {
						@SuppressWarnings("rawtypes")
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;

			case 19:
				// Clear
				if (playlist != null) {
					// Deletes the item from the cache, directly if the service is bound, otherwise
					// through a DELETE intent with the item's URI.
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						}
						else {
							intent = new Intent("com.sytadex.warch.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytadex.warch.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			// Any other group falls through to the framework handler.
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	
	//
	// Create activity
	//
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.audio_list);
        
        // replace stub with music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; setInflatedId(View.NO_ID) keeps the
        // id set in that layout, so findViewById(R.id.play) and the others still find the
        // controls.
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	// The inflated controls keep the id from their own layout.
        	controlsStub.setInflatedId(View.NO_ID);
        	View stubView = controlsStub.inflate();
        	// If inflation yields nothing, the stub is hidden so no empty space is left.
        	if (stubView == null) {
            	controlsStub.setVisibility(View.GONE);
        	}
        	else {
        		TextView view = (TextView) stubView.findViewById(R.id.track_title);
        		if (view != null) {
        			// parseColor throws IllegalArgumentException on a bad string; it is caught and
        			// the layout's own color stays.
        			try {
        				view.setTextColor(android.graphics.Color.parseColor("#bebebe"));
        			}
        			catch (IllegalArgumentException iae) {
        			}
        		}
        	}
        }
        
        // Setup player buttons
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        //
        // Theme
        //
        
        if (themeId == -1) {
        	themeId = ActivityHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActivityHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "classic"));
    		ActivityHelper.applyTheme(this, actionBar, themeId);
        }
        
        //
        // Hook up context menu
        //
        
        ListView list = getListView();
        // Registering the list makes long presses call onCreateContextMenu with
        // AdapterContextMenuInfo.
        this.registerForContextMenu(list);
        
        //
        // Set background image
        //
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // Background image is loaded through ImageLoader and released again in onDestroy.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71656_background_image);
        }
        
        //
        // Make background behind list translucent
        //
        
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	// ARGB 0x7F333333 is dark grey at alpha 0x7F (127 of 255, about half), so the
        	// background image shows through dimmed.
        	backgroundFrosting.setBackgroundColor(0x7F333333);
        }
            
        //
        // Restore values
        //
        
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// Track info is being restored either when a metadata request was in flight or when
    		// the info dialog was open.
    		restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			// The last title is restored; setTrackTitle also stores it back into statusText.
    			setTrackTitle(statusText);
    		}
    		
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Track whether we need to auto-play the first track once the list is loaded.
        this.autoplayPending = false;

    	// If list not yet loaded, expand the playlist.
		if (!Audio71656_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Check if any user files need to be expanded
			playlistExpandable = Playlist.hasUserFiles(
					this,
					R.array.Audio71656_track_types,
					R.array.Audio71656_track_files);

			// With user files the playlist comes from the Playlist Manager, and the result arrives
			// later as a broadcast to PlaylistManagerReceiver.
			if (playlistExpandable) {
				// Load the saved playlist; it is only accepted if not too old
				needRefresh = true;
				// 86400000L ms is 24 × 60 × 60 × 1000, one day; while track info is being restored
				// 0L is passed instead.
				loadPlaylist(showingTrackInfo || restoringTrackInfo ?
						0L : 86400000L);
			}
			else {
				// No need to load the playlist.
				playlist = new PlaylistExpander(this)
				.setName("Audio71656/playlist_488280_503402_71656")
				.setTracks(this,
						R.array.Audio71656_track_files,
						R.array.Audio71656_track_titles,
						R.array.Audio71656_track_descriptions,
						R.array.Audio71656_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
				
				// Update the playlist UI
				updateList(list);
			}
		}
		else {
			// This playlist HAS been expanded already, so check for any new
			// user files

			if (savedInstanceState == null) {
				// This is a new activity. Check for any new user files.
				playlistExpandable = Playlist.hasUserFiles(
						this,
						R.array.Audio71656_track_types,
						R.array.Audio71656_track_files);
				// Only a brand new activity repeats the user-file check; a recreated one keeps the
				// flag restored from the bundle.
				needRefresh = playlistExpandable;
			}
			
			// If the manager is still expanding, the spinner is shown now (or deferred through
			// progressPending until the menu exists).
			if (Audio71656_PlaylistManager.isExpanding(this)) {
				// This playlist is currently being expanded
				showRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        UiHelper.setup(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	// Captured once here; nothing else in this class updates it.
        	this.rotation = display.getRotation();
        }

	}

	/**
	 * Create the Context Menu
	 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    	// The cast holds because only the list view is registered for context menus.
    	int listIndex = info.position;
    	
    	// realIndex is used for the lookups, while the menu items carry the row position, to which
    	// onContextItemSelected adds listOffset again.
    	int realIndex = listIndex + listOffset;   	// actual list index
    	if (playlist != null && playlist.isValidIndex(realIndex)) {
    		// Construct the menu from the selected AudioItem.
    		AudioItem selectedItem = playlist.getItem(realIndex);
    		if (selectedItem != null) {
    			
    			// Show the item's title in the menu header
    			menu.setHeaderTitle(selectedItem.getTitle());
    			// The info entry (group 6) is offered only when the item could be read.
    			menu.add(6, listIndex, ContextMenu.NONE,
    					R.string.audio_context_menu_track_info);
    		}
    		else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

    		// The ringtone entry also needs a phone radio; on devices with no phone type it is
    		// left out.
    		if (ringtoneAllowed && telephonyAvailable()) {
    			menu.add(1, listIndex, ContextMenu.NONE,
    					R.string.audio_context_menu_ringtone);
    		}

    		if (notificationAllowed) {
    			menu.add(2, listIndex, ContextMenu.NONE,
    					R.string.audio_context_menu_notification_sound);
    		}

    		if (alarmAllowed) {
    			menu.add(3, listIndex, ContextMenu.NONE,
    					R.string.audio_context_menu_alarm_sound);
    		}

    		if (shareAllowed) {
    			menu.add(4, listIndex, ContextMenu.NONE,
    					R.string.audio_context_menu_share);
    		}
    	}
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog ids: 0 comes from DialogFactory, 2 is the track info view, 3 is the progress
		// dialog shown while metadata is fetched.
		if (id == 0) {
			dialog = DialogFactory.createDialog(this);
		}
		else if (id == 2) {
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text views
			// and the scroll view.
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new InfoDialogCancelListener(this))
				.setOnCancelListener(new InfoDialogCancelListener(this))
				.create();
		}
		else if (id == 3) {
			ProgressDialog progress;
			dialog = progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog goes to ProgressCancelListener.
			progress.setOnCancelListener(new ProgressCancelListener(this));
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();

        // Add the custom menu items to the menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is built once, when the menu is created, from whatever is playing at
		// that moment.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add the other menu items to the menu
        inflater.inflate(R.menu.default_options_menu, menu);

		// refreshItem is kept only when a refresh is possible; showRefreshing and hideRefreshing
		// do nothing to the menu while it is null.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				// Show the action bar progress now
				showRefreshing();
			}
		}
		else {
			// Without the item a spinner request only sets progressPending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		// The running metadata task is cancelled so it cannot report to a destroyed activity.
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
		trackInfoItem = null;
		
		// Detach listener so service can clean up activity references
		this.audioService = null;
		
		// Delete UI references
		if (backgroundImage != null) {
			// Both drawables are cleared so the view no longer holds the loaded background image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row position plus listOffset gives the playlist index; negative results are ignored.
		int realIndex = position + listOffset;
		if (realIndex >= 0) {
			playTrack(realIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;
		
		switch (item.getItemId()) {
      	case R.id.stop:
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			// Stop counts as handled even when no service is connected.
			result = true;
			break;

		case R.id.refresh:
			// Refresh the playlist
			this.savePosition();
			this.expandPlaylist();
			result = true;
			break;
			
		case R.id.share:
			// Share item
			intent = createShareIntent();
			startActivity(intent);
			result = true;
			break;

		// Shuffle choices leave result false, so the item is then also offered to ActivityHelper
		// and super.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Each repeat choice counts as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
      
		default:
			break;
		}

		// Items not handled here go to ActivityHelper first and then to the framework.
		if (!result) {
			result = ActivityHelper.handleOptionsItem(this, item);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		
		// Save the list position so we can resume properly.
		savePosition();
		
		// Cleared on every pause, so it is only true between the retain call and this pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo* fields; it needs showingTrackInfo and the
		// inflated view from onCreateDialog.
		if (id == 2) {
			// Configure the track info dialog text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, divider line and text only when the value
				// is non-empty; otherwise all three are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted rather than run now, so it happens after the dialog
						// has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Retrieve the item's metadata
			final AudioItem item = trackInfoItem;
			// Live streams fetch metadata by URI with InfoAsyncTask; assets are opened from the
			// APK and passed as a file descriptor to AssetInfoTask; anything else goes to
			// StreamInfoTask. Each task reports through TrackInfoCallback.
			if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// This is a Shoutcast stream or an .asx or .pls file. Retrieve the Shoutcast metadata.

						InfoAsyncTask infoTask = new InfoAsyncTask(new TrackInfoCallback(
								this, item));
						expandTask = infoTask;
						infoTask.execute(item.getUri());
					}
					else {
						// This is a standard stream or Icecast stream. Retrieve the stream metadata.
						final TrackInfoCallback callback = new TrackInfoCallback(this, item);

						// Check if the item is local or streaming
						if (item.isAsset()) {
							// Local track
							expandTask = new AssetInfoTask(callback);

							try {
								String fileName = item.getUri();
								String folder = playlist.getFolder();
								// A non-empty playlist folder is prefixed, so folder "a" and URI
								// "b.mp3" open the asset "a/b.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								((AssetInfoTask) expandTask)
								.execute(getAssets().openFd(fileName));
							} catch (IOException e) {
								// When the asset cannot be opened, the task and the pending item
								// are cleared and an error is posted through the handler.
								e.printStackTrace();

								// The pending task didn't start
								expandTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new ShowErrorRunnable(this, item));
								}
							}
						} else {
							// Streaming track
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							expandTask = streamTask;
							streamTask.execute(item.getUri());
						}
					}
			}
			else if (handler != null) {
				// With no item to look up, a message is posted instead of starting any task.
				handler.post(new ShowNoItemRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;

		// The shuffle submenu item matching the stored mode is checked.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId;
				
				// Each repeat mode maps to its submenu item; any other value checks "off".
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				
				menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		result = super.onPrepareOptionsMenu(menu);
		
		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are reloaded after a restart: EXPANDED expands again, SAVED
		// loads the saved file with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();

			// Check the Playlist Manager's playlist status
			PlaylistStatus status = Audio71656_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				// The Playlist Manager has already expanded this playlist.
				// Expand it again now.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				// The Playlist Manager has already saved this playlist.
				// Load it again now.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// Held until onResume, when the list view exists and has its adapter.
		this.listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once, then dropped so later resumes keep the user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved both to the bundle and to the field.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// A pending metadata request is saved so the recreated activity can restore trackInfoItem
		// and its track info state.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActivityHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind carries the START action and player type 0; bindRequested keeps repeated starts
		// from binding twice before the connection arrives.
		if (!bound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.sytadex.warch.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.sytadex.warch.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it in the same way.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so each start/stop pair registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytadex.warch.broadcast.STATE_CHANGED");
			filter.addAction("com.sytadex.warch.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sytadex.warch.broadcast.POSITION_CHANGED");
			filter.addAction("com.sytadex.warch.broadcast.TRACK_CHANGED");
			filter.addAction("com.sytadex.warch.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.sytadex.warch.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.sytadex.warch.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.sytadex.warch.Audio71656.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.sytadex.warch.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.sytadex.warch.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			// This receiver gets the activity through its field rather than a constructor.
			cacheServiceReceiver.activity = this;
			registerReceiver(cacheServiceReceiver, cacheFilter);
		}

        // Update the Music Controls
		updateControls();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the Playlist Manager has already saved it
		if (playlistExpandable && !Audio71656_PlaylistManager.isSavingOrExpanding(this)) {
			// Expandable playlists are saved on stop unless the manager is already saving or
			// expanding.
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
	    // The audio service is unbound only if the connection was made; both flags are reset so
	    // the next onStart binds again.
	    if (bound) {
	        unbindService(serviceConnection);
	        bound = false;
			bindRequested = false;
	    }
	    unbindService(cacheConnection);
	    cacheService = null;
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Nuke these, since they're tied to the UI
		titleView = null;
		// View references are dropped; updateControls, setTrackTitle and resetProgress look them
		// up again.
		seekBar = null;
		
		// Stops the spinner and clears progressPending, so a stopped activity does not show it on
		// return.
		hideRefreshing();

		LifecycleTracker.onStop(this);
	}
	
	/**
	 * Builds "T (A, L, Y)" from title T with the non-empty artist A, album L and year Y; for
	 * example title T with artist A and year Y gives "T (A, Y)", and a stream URL is appended
	 * after a space. Without a title the URI alone is used; the result is always wrapped in the
	 * listening_to string, even for a null item.
	 */
	private String describeItem(AudioItem item) {
		String listeningTo = "";
		String name;
		
		if (item != null) {
			name = item.getTitle();
			if (name != null && name.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}

				if (item.hasStreamUrl()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.getUri();
				}
			}
			else {
				// No track title
				name = item.getUri();

				if (name == null || name.length() <= 0) {
					name = "";
				}
			}
	
			listeningTo = name;
		}
		
		return getString(R.string.listening_to, listeningTo);
	}
	
	private void setRingtone(int index, int type) {
		
		String state = Environment.getExternalStorageState();

		// Setting any sound needs mounted external storage; otherwise a toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				// Invalid indexes leave item null, which shows the could-not-get-item toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams cannot be used as a sound; ordinary ringtones also need a phone
					// radio, while notification and alarm sounds do not.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
					else if (telephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
						// The ringtone is available (to this carrier)

						Intent service = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService gets the item, the playlist folder and the sound
						// type, and reports back with a broadcast to SetRingtoneReceiver.
						service.putExtra("com.sytadex.warch.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.sytadex.warch.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						service.putExtra("com.sytadex.warch.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
					else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					// This should not happen!
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// This should not happen!
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// SD card is not mounted
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the JSON playlist file no older than maxAge ms;
	 * PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED and then expands the
	 * playlist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.sytadex.warch.Audio71656.PlaylistManager.action.LOAD",
				null, this, Audio71656_PlaylistManager.class);
		intent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", "Audio71656_playlist.json");
		intent.putExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void updateList(ListView list) {
		
		if (list != null) {
			// The first call creates the adapter; later calls swap the playlist into the existing
			// one.
			if (getListAdapter() == null) {
				// Create list adapter
				int resId = R.layout.audio_list_row_audio71656;
				setListAdapter(new PlaylistAdapter(this, playlist, resId));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
	            	adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the first visible row and its pixel offset written by savePosition,
				// defaulting to row 0 at offset 0.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (autoplayPending && playlist != null && audioService != null) {
				// Check if the correct play list is playing
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Autoplay starts track 0 when the service forces it, or when it is enabled and
				// the service is not already on this playlist.
				if (audioService.isAutoplayForced() || (audioService.isAutoplayEnabled() && !isPlaying)) {					
					// Start playing from the first track
					this.playTrack(0);
				}
				// The pending flag is cleared whether or not playback started.
				autoplayPending = false;
			}
		}
	}

	@SuppressWarnings("deprecation")
	void updateShuffleIcon(ShuffleMode shuffleMode) {
		final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			Drawable icon;
			
			// Any unknown mode shows the "off" icon.
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				indicatorView.setImageDrawable(icon);
				break;
				
			case SHUFFLE:
				icon = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
				indicatorView.setImageDrawable(icon);
				break;
				
			default:
				// Default (shouldn't happen)
				icon = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				indicatorView.setImageDrawable(icon);
				break;
			}
		}
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Save the new shuffle mode
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);

			// Switching to shuffle reorders the activity's playlist at once.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist other = null;
		if (audioService != null) {
			other = audioService.getPlaylist();
		}

		// The service's playlist gets the same mode and is reshuffled only when its order differs
		// from the activity's, or when there is no activity playlist.
		if (other != null) {
			other.setShuffleMode(shuffleMode);
			
			if (shuffleMode == ShuffleMode.SHUFFLE &&
					(playlist != null ? !other.hasSameOrder(playlist) : true)) {
				other.shuffle();
			}
		}
		
		// Show the new shuffle mode
		updateShuffleIcon(shuffleMode);
		
		// Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously
		// before returning.
		SharedPreferences prefs = getSharedPreferences(
				"com.sytadex.warch.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	@SuppressWarnings("deprecation")
	void updateRepeatIcon(RepeatMode repeatMode) {
		final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			Drawable icon;
			
			switch (repeatMode) {
			case OFF:
				icon = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				indicatorView.setImageDrawable(icon);
				break;
				
			case ONE_TRACK:
				icon = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
				indicatorView.setImageDrawable(icon);
				break;
				
			case ALL_TRACKS:
				icon = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
				indicatorView.setImageDrawable(icon);
				break;
				
			default:
				// Default (shouldn't happen)
				icon = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				indicatorView.setImageDrawable(icon);
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Save the new repeat mode
		if (audioService != null) {
			// Repeat mode goes to both the service and the local playlist, then to preferences
			// under REPEAT_MODE for getRepeatMode.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Show the new repeat mode
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.sytadex.warch.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Show PAUSE while this playlist is playing, otherwise PLAY.
	 */
	void updatePlayButtons(boolean playing) {
		boolean pauseVisible;
		
		// PAUSE is shown only when playing and the service holds this playlist; in every case
		// exactly one of the two buttons is visible.
		if (playing && isPlayingPlaylist()) {
			// Playing
			pauseVisible = true;
		}
		else {
			// Not playing: show the PLAY button
			pauseVisible = false;
		}
			
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
			
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void playTrack(int index) {
		
		if (this.playlist != null) {
			// The current track is set before playing so the playlist handed to the service
			// already points at it.
			this.playlist.setCurrentTrack(index);
		}

		// The adapter row at this index must exist, so an adapter must already be set; adapter
		// rows and playlist indexes are assumed to match.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.saveState();
			audioService.setResumePending(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.sytadex.warch.extra.TRACK_INDEX", index);
			startService(service);
			
			// Forgetting the title view makes updateControls look it up again and show the new
			// track's title.
			titleView = null;
			
	    	// If not yet bound, the same play intent is used to bind; otherwise the controls are
	    	// refreshed at once.
	    	if (!bound) {
				bindRequested = true;
	            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else {
        		// Update the Music Controls
	    		updateControls();
	    	}
		}
	}

	/**
	 * Attach the newly loaded playlist to the service, keeping the service's
	 * current track if it plays the same playlist.
	 */
	void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist other = audioService.getPlaylist();

			if (other != null) {
				// Shared playlist state is cleared whenever the service already has a playlist.
				Playlist.clearSharedState();
				
				// When the service's playlist is not sameAs the activity's, the new one is
				// attached only if it isSamePlaylist with the service's; otherwise the method
				// returns and the service is left alone.
				if (!other.sameAs(playlist)) {
					if (!other.isSamePlaylist(newPlaylist)) {
						// Don't attach this playlist, since it's a different
						// playlist.
						return;
					}
					
					// Get track index to play
					int currentTrack = other.getCurrentTrack();
					int index;
					// The service's current track index is trusted only if that entry matches the
					// service's current item; otherwise the item is searched in the new playlist
					// by identity, then by URI, giving -1 if neither matches.
					if (currentTrack == -1 || !AudioItem.isSame(
							other.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem otherItem = audioService.getCurrentItem();
						
						// Item to play doesn't match track to play
						if (otherItem != null) {
							// Try to find the currently playing AudioItem
							index = newPlaylist.indexOfItem(otherItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(otherItem.getUri());
							}
						}
						else {
							index = -1;	// No item to play
						}
					}
					else {
						// Use index of current track
						index = currentTrack;
					}
					
					// Determine where to continue playing next time
					if (newPlaylist.isValidIndex(index)) {
						// Invalid indexes, including -1, leave the new playlist's current track
						// unchanged.
						newPlaylist.setCurrentTrack(index);
					}
				}
				
				// The new playlist copies the service's player state, so the list shows the same
				// playing or paused state.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// Use the new playlist
			audioService.setPlaylist(newPlaylist);
			// The service always ends up on the new playlist here, and its state is saved.
			audioService.saveState();
		}
	}
	
	void updateControls() {
		// Seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up fresh each call since onStop drops the reference.
        if (seekBar != null) {
	        // Seeking is disabled unless the service is playing this same playlist.
	        if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			}
	        else {
				seekBar.setEnabled(true);
				
	        	if (audioService.hasCurrentTrack()) {
					// The maximum is the track duration, so progress values are in the same units
					// as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
		            
		            // Only set the title if the title view hasn't been looked up yet.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					// -1 means the position is unknown, shown as 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// A progress tick is scheduled one second out only while audio is playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
		        }
		        else {
		        	seekBar.setProgress(0);
		        }
				// A fresh SeekListener is attached on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));
				
	            // Show PLAY or PAUSE
				updatePlayButtons(audioService.isPlaying());
	        }
        }
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private String ringtoneTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types are named; callers pass one of them.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}

	void setCurrentTime(String text) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	final void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so onSaveInstanceState
		// keeps it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}
	
	final void expandPlaylist() {
		Intent intent = new Intent("com.sytadex.warch.Audio71656.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio71656_PlaylistManager.class);
		
		// The playlist is built without tracks and handed to the manager, with the resource array
		// ids for files, titles, descriptions and types, the file name and a save-after flag; the
		// result returns as PLAYLIST_EXPANDED.
		Playlist expandedPlaylist = new PlaylistExpander(this)
					.setName("Audio71656/playlist_488280_503402_71656")
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
		if (expandedPlaylist != null) {
			Audio71656_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio71656_track_files);
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio71656_track_titles);
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio71656_track_descriptions);
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio71656_track_types);
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", "Audio71656_playlist.json");
			intent.putExtra("com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshing();
		}
		else {
			// If no playlist could be built, the list is refreshed with whatever playlist is
			// already shown.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			// Load whatever we have on display now.
			updateList(getListView());
		}
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.sytadex.warch.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// The stored name is read with OFF as default; the playlist, service or OFF fallback
			// applies only when no preferences are returned.
			mode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.sytadex.warch.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// Same scheme as repeat: PLAYLIST_MODE defaults to SEQUENTIAL, with the other
			// fallbacks used only when no preferences are returned.
			mode = ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void savePosition() {
		// Remember our position
		int index = getListView().getFirstVisiblePosition();
		
		View row = getListView().getChildAt(0);
		// The first visible row's top in pixels, 0 when the list has no rows, lets updateList
		// restore the exact scroll offset.
		int top = (row == null ? 0 : row.getTop());
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Player state and current track are stored too, but only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentTrack());
				}
				
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// True only when the service is connected and its playlist is the same as this activity's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if the item with this URI has been downloaded to the cache.
	boolean isCached(String uri) {
		// An item counts as cached when the cache service maps its URI to a file that exists; an
		// unbound service or an empty URI gives false.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	void pauseProgress() {
		if (progressUpdater != null) {
			progressUpdater.pause();
		}
	}
	
	void resumeProgress() {
		// Progress resumes only once the current time view has been looked up.
		if (progressUpdater != null && currentTimeView != null) {
			progressUpdater.resume();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean telephonyAvailable() {
		// Defaults to true when no telephony manager is returned; otherwise only devices with no
		// phone type are excluded.
		boolean available = true;
		TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			available = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return available;
	}

	private Intent createShareIntent() {
		String listeningTo = "";
		
		// Prefers the service's now-playing text unless it is empty or the no_track string, adding
		// the stream URL if present; otherwise the playlist's current item is described, and the
		// app name is the last fallback.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasStreamUrl()) {
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentTrack() != -1) {
			listeningTo = describeItem(playlist.getCurrentItem());
		}

		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
					ActivityHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return intent;
	}

	// Start the progress wheel on the action bar
	private void showRefreshing() {

		// With no menu item yet, the request is stored in progressPending for onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Show it as soon as the menu is available.
			progressPending = true;
		}
	}

	// Stop the progress wheel on the action bar
	final void hideRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// The flag is cleared even when there is no menu item, so a deferred spinner is not shown
		// later.
		progressPending = false;
	}
	
	final void savePlaylist() {
		Intent intent = new Intent("com.sytadex.warch.Audio71656.PlaylistManager.action.SAVE", null,
				this, Audio71656_PlaylistManager.class);
		intent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", "Audio71656_playlist.json");
		// The playlist is handed over through the manager's static setter before the service
		// starts, since the intent carries only the file name.
		Audio71656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
