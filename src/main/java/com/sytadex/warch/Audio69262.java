/*
 * Shows one fixed playlist as a list with a transport bar, and drives a bound player service and a
 * bound cache service from it. The playlist is either built from resource arrays or, when user
 * files exist, loaded, expanded and saved by a playlist manager service. The manager's results
 * arrive as broadcasts, and the receiver classes handle them by calling back into this activity's
 * package-private fields and methods. Shuffle and repeat modes live in a shared preferences file
 * and are pushed into both the activity's playlist and the service's. Services are bound and
 * receivers registered in onStart, and released in onStop, so audioService, cacheService and
 * playlist may each be null when a handler runs, which is why nearly every method checks them
 * first.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class Audio69262 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Shared by every instance, and used in onCreate to resolve the action bar style named
     * classic.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
	private static boolean sDefaultFlag = true;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    AudioService audioService;
	AudioCacheService cacheService;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), read when dialog 3
     * is prepared, saved across recreation as GettingTrackInfo, and cleared on a failed asset open
     * and in onDestroy.
     */
    AudioItem pendingInfoItem;
    private ExpandTask loadTask;
    /**
     * Holds whichever of the three info task kinds onPrepareDialog started, so onDestroy can
     * cancel it.
     */
    ExpandTask expandTask;
    CacheStore trackInfoTask;
    Playlist playlist;
    /**
     * True while the track info dialog is up; it and the scroll offset below are saved and
     * restored across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
	/**
	 * Text for the track info dialog's fields. A null or empty value hides that field's heading,
	 * divider line and text when the dialog is prepared.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * True when the resource arrays list user files. That makes the playlist loaded, expanded and
     * saved on stop, instead of built once from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView that finds both a playlist and a service may start
     * track 0, and the flag is reset after that check; onCreate starts it false.
     */
    boolean needsPlaylistSync;
    private boolean retainingInstance;
    /**
     * List scroll state taken in onSaveInstanceState, read back in onRestoreInstanceState, and
     * applied then cleared in onResume.
     */
    private Parcelable listState;
    /**
     * refreshMenuItem exists only when needsRefreshAction was true at menu creation.
     * showRefreshProgress remembers a spinner request made before that item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    private boolean needsRefreshAction;
    /**
     * Added to list positions to get playlist indexes in clicks and context menus.
     */
    private int listOffset;
	private View trackInfoView;
    String statusText;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView trackTitleView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private ImageView backgroundImage;
    /**
     * Each receiver is null while unregistered. onStart creates and registers any that are null,
     * and onStop unregisters and nulls them.
     */
    private Audio69262AudioServiceReceiver audioServiceReceiver;
    private Audio69262SetRingtoneReceiver setRingtoneReceiver;
    private Audio69262PlaylistManagerReceiver playlistManagerReceiver;
    private Audio69262AudioCacheServiceReceiver cacheServiceReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    /**
     * bindRequested stops onStart and playTrack from issuing a second bind for the player service
     * while one is pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    boolean finishedFlag = false;
    boolean serviceBound = false;
    boolean serviceStarted;
	/**
	 * -1 until onCreate reads the stored theme the first time.
	 */
	int themeId = -1;
    /**
     * Used by onPrepareDialog to post error messages so they run after the prepare call returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    ProgressUpdater progressUpdater = new ProgressUpdater(new ProgressListener(this));
    Runnable seekProgressRunnable = new SeekProgressRunnable(this);

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and drops the brackets when
     * all three are empty. It appends the URI for stream items and falls back to the bare URI when
     * there is no title. Example: title Song, empty album, artist Band, year 1999 gives "Song
     * (Band, 1999)". The result always goes through the listening_to format string, even for a
     * null item, whose inner label is then empty.
     */
    private String formatTrackLabel(AudioItem audioItem) {
		String title = "";
    	if (audioItem != null) {
			String name = audioItem.getTitle();
			if (name != null && name.length() > 0) {
				title = name;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// A stream item's URI follows the label after one space, so shared text carries
				// the address.
				if (audioItem.hasStreamUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.getUri();
				}
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					title = audioItem.getUri();
				}
			}
    	}
		title = getString(R.string.listening_to, title);
    	return title;
    }

    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService, whose outcome
     * is broadcast to Audio69262SetRingtoneReceiver. It refuses with a toast when external storage
     * is not mounted, when there is no playlist, when the index is invalid, when the item is a
     * live stream, or when a phone ringtone is asked for on a device without telephony.
     */
    private void setRingtone(int itemNum, int type) {
        String state = Environment.getExternalStorageState();
        // Storage is checked before anything else; the message names the sound type through
        // getTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
	            AudioItem audioItem = null;
	            if (playlist.isValidIndex(itemNum)) {
	            	audioItem = playlist.getItem(itemNum);
	            }
	            if (audioItem != null) {
                    boolean isLive = audioItem.getTrackType().isLiveStream();
		            if (isLive) {
		                String typeString = getTypeLabel(type);
						String errorMessage = getString(R.string.unable_to_set_live_stream, typeString);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		            } else {
			            boolean telephony = hasTelephony();
			            // Notification and alarm sounds are still allowed without telephony; only
			            // TYPE_RINGTONE is blocked.
			            if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
			            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			            } else {
    	                    Intent intent = new Intent(this, SetRingtoneService.class);
    	                    intent.putExtra("com.sytadex.warch.SetRingtoneService.AUDIO_ITEM", audioItem);
	                        intent.putExtra("com.sytadex.warch.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    	                    intent.putExtra("com.sytadex.warch.SetRingtoneService.RINGTONE_TYPE", type);
    	                    startService(intent);
			            }
		            }
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeString);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist; maxAge, in milliseconds, is the
     * oldest file it is told to accept. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the receiver starts an expansion from resources on the latter.
     */
    private void loadPlaylist(long maxAge) {
	    Intent msgIntent = new Intent("com.sytadex.warch.Audio69262.PlaylistManager.action.LOAD", null, this, Audio69262_PlaylistManager.class);
	    msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", "Audio69262_playlist.json");
	    msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(msgIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position that savePlaylistPosition stored. When a sync was requested, it starts
     * track 0 if the service is idle or is active on another playlist. A null list view makes it
     * do nothing.
     */
    void updatePlaylistView(ListView listView) {
    	if (listView != null) {
	    	if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69262);
	    		setListAdapter(adapter);
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
	    	}
	    	// Restore list position.
	    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    	if (preferences != null) {
            	// listIndex and listTop are the first visible row and its pixel offset. For
            	// example, (5, -20) puts row 5 twenty pixels above the top, as it was when saved.
            	int listIndex = preferences.getInt("listIndex", 0);
            	int listTop = preferences.getInt("listTop", 0);
            	getListView().setSelectionFromTop(listIndex, listTop);
	    	}
	        if (needsPlaylistSync && playlist != null
                    && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	boolean isPlaylistService = playlist.isSamePlaylist(servicePlaylist);
	        	// A service already active on this same playlist is left alone, so its playback is
	        	// not restarted.
	        	if (audioService.isIdle() || (audioService.isActive() && !isPlaylistService)) {
		            playTrack(0);
	        	}
	        	needsPlaylistSync = false;
	        }
    	}
    }

    /**
     * Any mode other than SHUFFLE, including an unexpected one, shows the off icon.
     */
    void updateShuffleIndicator(ShuffleMode shuffleMode) {
    	ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		switch (shuffleMode) {
        	case SEQUENTIAL:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        	    break;
        	case SHUFFLE:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        	    break;
        	default:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	}
    	}
    }

    /**
     * Applies the mode both to this activity's playlist and to the service's playlist, then stores
     * it where getShuffleMode reads it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    	// The activity's copy is shuffled first, so the service copy below can compare its order
    	// with it.
    	if (playlist != null) {
    		playlist.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
			}
    	}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(shuffleMode);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
	    		// With no activity playlist to compare against, the service playlist is always
	    		// reshuffled; otherwise it is reshuffled only when the two orders differ.
	    		boolean reshuffle = playlist != null
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true;
	    		if (reshuffle) {
		    		servicePlaylist.shuffle();
	    		}
			}
		}
    	updateShuffleIndicator(shuffleMode);
		// Modes go to the named preferences file read by getShuffleMode and getRepeatMode, not to
		// the activity-private preferences that hold the list position.
		SharedPreferences preferences = getSharedPreferences("com.sytadex.warch.AudioActivity", MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		// commit writes synchronously, so a getShuffleMode call right after sees the new
        		// value.
        		editor.commit();
    		}
    	}
    	// Menu callers pass null, so only the indicator taps produce a toast.
    	if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
    	}
   	}

    void updateRepeatIndicator(RepeatMode repeatMode) {
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
        	switch (repeatMode) {
        	case OFF:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        	    break;
        	case ONE_TRACK:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        	    break;
        	case ALL_TRACKS:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        	    break;
        	default:
        		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        		break;
        	}
    	}
    }

    /**
     * Follows the same steps as setShuffleMode: service, playlist, indicator, preferences, then an
     * optional toast. Here the repeat mode is set on the service itself rather than on the
     * service's playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    	if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeatMode);
    	}
    	updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.sytadex.warch.AudioActivity", MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
    		}
    	}
    	if (toastMessage != null && toastMessage.length() > 0) {
    		showToast(toastMessage);
    	}
    }

	/**
	 * Reuses a single Toast, so rapid mode changes update one toast's text instead of creating a
	 * new one each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
     * The pause button shows only while the service is playing the activity's own playlist; in
     * every other case play is shown. Once both buttons are found, exactly one of them is visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
	    if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
	        if (showPause) {
	            playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
	    }
	    if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        if (showPause) {
	            pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
	    }
    }

    // Whether the cache holds a file for the given track.
    final boolean isTrackCached(String uri) {
    	// The file path comes from the cache service, so the answer is false whenever that service
    	// is unbound, as after onStop.
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks trackNum as current, gives the service this playlist, saves its state and sends the
     * play action with the index. A list adapter must already be set, because the item is read
     * through it. If the player service is not yet bound, the same intent is used to bind it;
     * otherwise the seek bar is refreshed at once.
     */
    void playTrack(int trackNum) {
    	if (playlist != null) {
    		playlist.setCurrentTrack(trackNum);
    	}
	    AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackNum);
	    if (audioItem != null && audioService != null) {
	        audioService.setPlaylist(playlist);
			audioService.saveState();
			audioService.setResumePending(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.sytadex.warch.extra.TRACK_INDEX", trackNum);
	        startService(intent);
			// Clearing the cached title view makes the next updateSeekBar write the now-playing
			// text again.
			trackTitleView = null;
	        if (!serviceBound) {
	            bindRequested = true;
	            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        } else {
	    		updateSeekBar();
	        }
	    }
    }

	/**
	 * Hands a freshly loaded or expanded playlist to the service. If the service plays the
	 * activity's current playlist, the new one simply takes over with the service's player state.
	 * If it plays another version of the same playlist, the current track is carried over by
	 * index, or found again by item and then by URI. If it plays an unrelated playlist, nothing
	 * changes. A service with no playlist gets the new one directly.
	 */
	void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearSharedState();
				boolean equalsPlaylist = servicePlaylist.sameAs(playlist);
				if (!equalsPlaylist) {
					// Play the same track in the new playlist.
					boolean equalsNew = servicePlaylist.isSamePlaylist(newPlaylist);
					if (equalsNew) {
						int trackIndex = servicePlaylist.getCurrentTrack();
						// -1 means the service has no current index. The index is also looked up
						// again when the new playlist's item there is not the one actually playing.
						if (trackIndex == -1
								|| !AudioItem.isSame(newPlaylist.getItem(trackIndex),
										audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								// Example: the service was on index 4, but after expansion that
								// item sits at 6; indexOfItem finds 6, and indexOfUri is the
								// fallback when the item objects differ.
								trackIndex = newPlaylist.indexOfItem(audioItem);
								if (trackIndex == -1) {
									trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
								}
							} else {
								trackIndex = -1;
							}
						}
						// An index that is still -1 or out of range leaves the new playlist's
						// current track as it was.
						if (newPlaylist.isValidIndex(trackIndex)) {
							newPlaylist.setCurrentTrack(trackIndex);
						}
					} else {
						return;
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.saveState();
		}
	}

    private void setTotalTime(String totalTime) {
	    if (totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	    	totalTimeView.setText(totalTime);
	    }
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getTypeLabel(int type) {
	    String result;
	    switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
	        break;
	    case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
	        break;
	    case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
	        break;
	    default:
	        throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return result;
	}

	/**
	 * The view is found lazily and cached; onStop clears the title and seek bar references but not
	 * this one.
	 */
	void setCurrentTime(String currentTime) {
	    if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	    	currentTimeView.setText(currentTime);
	    }
	}

    /**
     * Also records the text in statusText, which is saved across recreation and compared against
     * no_track by the service receiver.
     */
    final void setTrackTitle(String trackTitle) {
    	statusText = trackTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}
    }

    /**
     * Builds a parameters-only playlist with the stored modes and parks it in the manager's static
     * slot. It then asks the manager service to expand that playlist from the four resource arrays
     * and save the result. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * hides it. If the builder returns null, the user is told and the view is refreshed with
     * whatever playlist is present.
     */
    final void expandPlaylist() {
		Intent msgIntent = new Intent("com.sytadex.warch.Audio69262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio69262_PlaylistManager.class);
		// Get parameters from current playlist.
		Playlist playlistParameters = new PlaylistExpander(this)
				.setName("Audio69262/playlist_488280_503402_69262")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (playlistParameters != null) {
			Audio69262_PlaylistManager.setPlaylist(playlistParameters);
			msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio69262_track_files);
			msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio69262_track_titles);
			msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio69262_track_descriptions);
			msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio69262_track_types);
			msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME",
					"Audio69262_playlist.json");
			msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(msgIntent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updatePlaylistView(getListView());
		}
    }

    /**
     * The preferences file decides the mode, defaulting to OFF; valueOf throws if a stored name is
     * not a RepeatMode constant. The playlist and service fallbacks are reached only when
     * getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.sytadex.warch.AudioActivity", MODE_PRIVATE);
    	if (preferences != null) {
    		repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.getRepeatMode();
    		} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.sytadex.warch.AudioActivity", MODE_PRIVATE);
    	if (preferences != null) {
    		shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	}
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.getShuffleMode();
    		} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }

    /**
     * Stores the first visible row, its top offset, and the playlist's player state and current
     * track in the activity-private preferences. It is called from onPause and before a refresh,
     * so updatePlaylistView can restore the same scroll spot.
     */
    private void savePlaylistPosition() {
    	int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// An empty list has no child view, so the offset is 0.
		int listTop = view == null ? 0 : view.getTop();
		// Save list position and player state.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
		       	editor.putInt("listIndex", listIndex);
    			editor.putInt("listTop", listTop);
				if (playlist != null) {
		    	    editor.putString("playerState", playlist.getPlayerState().name());
		        	editor.putInt("currentTrack", playlist.getCurrentTrack());
				}
				// Commit changes.
		        editor.commit();
	        }
		}
    }

    /**
     * Identity test that decides whether service broadcasts and transport buttons concern this
     * screen at all.
     */
    final boolean isPlayingPlaylist() {
    	return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A TelephonyManager reporting PHONE_TYPE_NONE means no telephony. A missing TelephonyManager
     * counts as having telephony, so the ringtone option stays offered.
     */
    private boolean hasTelephony() {
        boolean result;
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		} else {
	        int phoneType = tm.getPhoneType();
	        result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
    }

    /**
     * Uses the service's now-playing text when the service has a current track, adding a stream
     * URI after a space. Otherwise it uses the label of the playlist's current item, and when both
     * give nothing it uses the app name. The text is wrapped in a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is not shared, so it leaves the message empty.
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasStreamUrl()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentTrack() != -1) {
			message = formatTrackLabel(playlist.getCurrentItem());
		}
		if (message.length() == 0) {
			String activityName = ActivityHelper.getAppName(this, themeId);
			message = getString(R.string.listening_to, activityName);
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
    }

    /**
     * Until the options menu exists there is no item to hold the spinner, so the request is stored
     * in showRefreshProgress and applied in onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		showRefreshProgress = false;
    	} else {
    		showRefreshProgress = true;
    	}
    }

    /**
     * Clears the flag too, so a later menu rebuild does not bring the spinner back.
     */
    final void hideRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	showRefreshProgress = false;
    }

    /**
     * Looks the seek bar up again on every call and enables it only when the service plays this
     * playlist. With a current track, it sets the max to the duration and fills in the position
     * and times, using 0:00 when the service reports -1. While playing, it schedules
     * seekProgressRunnable one second later. A fresh SeekBarListener is attached on each call.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingPlaylist()) {
    			seekBar.setEnabled(true);
    			if (audioService.hasCurrentTrack()) {
    				int max = audioService.getDuration();
    				seekBar.setMax(max);
    				// The title is filled only when the view reference was cleared, as playTrack
    				// and onStop do.
    				if (trackTitleView == null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				int position = audioService.getCurrentPosition();
					if (position != -1) {
	    				seekBar.setProgress(position);
	    				setCurrentTime(TimeFormat.format(position));
					} else {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
					}
					int time = audioService.getDuration();
					if (time != -1) {
	    				setTotalTime(TimeFormat.format(time));
					} else {
	    				setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressRunnable, 1000);
					}
    			} else {
    				seekBar.setProgress(0);
    			}
    			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
    			updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
    }

	/**
	 * The manager reads the playlist from its static slot, so setPlaylist must run before
	 * startService.
	 */
	final void savePlaylist() {
		// Save playlist to storage.
		Intent msgIntent = new Intent("com.sytadex.warch.Audio69262.PlaylistManager.action.SAVE", null, this, Audio69262_PlaylistManager.class);
		msgIntent.putExtra("com.sytadex.warch.PlaylistManager.extra.FILENAME", "Audio69262_playlist.json");
		Audio69262_PlaylistManager.setPlaylist(playlist);
		startService(msgIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	LifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
    }

    /**
     * Dispatches taps from the control bar and indicator boxes by view id; ids that match none of
     * them are ignored.
     */
    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
	    	if (id == R.id.play) {
	    		// Play button click. Before the playlist has loaded there is nothing to play.
	    		if (audioService != null && playlist != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
	    			// Resume or start player.
	    			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// Starts at the playlist's current index.
	    			msgIntent.putExtra("com.sytadex.warch.extra.TRACK_INDEX", playlist.getCurrentTrack());
					msgIntent.putExtra("com.sytadex.warch.extra.PLAYER_TYPE", 0);
	    			startService(msgIntent);
	    		}
	    	} else if (id == R.id.pause) {
	    		// Pause button click.
	    		if (audioService != null) {
		    		// Pause player.
		    		Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(msgIntent);
	    		}
	    	} else if (id == R.id.stop) {
	    		// Stop button click.
	    		if (audioService != null) {
		    		// Stop player.
			        Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(msgIntent);
	    		}
	    	} else if (id == R.id.prev) {
	    		// Prev button click.
	    		if (isPlayingPlaylist()) {
	    			// Go to previous track in playlist.
			        Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    			startService(msgIntent);
	    		} else if (playlist != null) {
	    			// Go to previous track in playlist.
					playlist.skipToPrevious();
		    		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    	} else if (id == R.id.next) {
	    		// Next button click.
	    		if (isPlayingPlaylist()) {
	    			// Go to next track in playlist.
			        Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    			startService(msgIntent);
	    		} else if (playlist != null) {
		    		// Go to next track in playlist.
		    		playlist.skipToNext(SkipType.MANUAL);
		    		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    	} else if (id == R.id.indicator_shuffle_box) {
	    		// Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
	    		// switches off.
	    		ShuffleMode shuffleMode = getShuffleMode();
	    		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat_box) {
	    		RepeatMode repeatMode = getRepeatMode();
	    		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
	    		// each step.
	    		switch (repeatMode) {
	    		case ALL_TRACKS:
	    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		case OFF:
	    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		}
	    	}
    	}
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)	{
    	int groupId = item.getGroupId();
    	int itemNum = item.getItemId();
    	boolean success = false;
    	if (itemNum != -1) {
    		// Converts a list position to a playlist index, the same way onCreateContextMenu and
    		// onListItemClick do.
    		itemNum += listOffset;
	        Intent intent;
	        switch (groupId) {
	    	case 1: // Ringtone.
	    		if (ringtoneEnabled) {
	            	setRingtone(itemNum, RingtoneManager.TYPE_RINGTONE);
                }
	    		break;
	    	case 2: // Notification sound.
	    		if (notificationEnabled) {
	            	setRingtone(itemNum, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		break;
	    	case 3: // Alarm sound.
	    		if (alarmEnabled) {
	            	setRingtone(itemNum, RingtoneManager.TYPE_ALARM);
	    		}
	    		break;
	    	case 4: // Share.
	    		if (shareEnabled) {
	    			intent = null;
			        if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(itemNum);
			            if (audioItem != null) {
							String message = formatTrackLabel(audioItem);
							if (message.length() == 0) {
								String activityName = ActivityHelper.getAppName(this, themeId);
								message = getString(R.string.listening_to, activityName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
			            } else {
			                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			            }
			        } else {
			    	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
					if (intent != null) {
				        startActivity(intent);
					}
	    		}
	    		break;
	    	case 6: // Track info.
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemNum);
	    			if (audioItem != null) {
	    				// Show the progress dialog while getting the track info.
	    			    pendingInfoItem = audioItem;
	    				// Dialog 3 is the progress dialog; preparing it starts the info task for
	    				// pendingInfoItem.
	    				showDialog(3);
	    			}
	    		}
	    		break;
	    	// Play and load to player both start the track through playTrack.
	    	case 14: // Play.
	    		playTrack(itemNum);
	    		break;
	    	case 15: // Load to player.
	    		playTrack(itemNum);
	    		break;
	    	// Pause and stop act only when the chosen row is the current track of the playlist the
	    	// service is playing; they save service state first.
	    	case 16: // Pause.
	    		if (audioService != null) {
	    			boolean isPlaylistService = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
	    			if (isPlaylistService) {
	    				boolean isCurrentTrack = playlist.isCurrentTrack(itemNum);
	    				if (isCurrentTrack) {
							audioService.saveState();
							audioService.setResumePending(false);
	    						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    						startService(serviceIntent);
	    				}
	    			}
	    		}
	    		break;
	    	case 17: // Stop.
	    		if (audioService != null) {
	    			boolean isPlaylistService = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
	    			if (isPlaylistService) {
	    				boolean isCurrentTrack = playlist.isCurrentTrack(itemNum);
	    				if (isCurrentTrack) {
							audioService.saveState();
							audioService.setResumePending(false);
		    				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    				startService(serviceIntent);
	    				}
	    			}
	    		}
	    		break;
	    	// For the service's current track this seeks to 0, and whenever the cache service is
	    	// bound it resets the item's stored progress to 0. The list is refreshed only if one
	    	// of those happened.
	    	case 18: // Play from the beginning.
	    		if (audioService != null && playlist != null) {
					boolean needsRefresh = true;
	    			boolean isPlaylistService = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
	    			if (isPlaylistService) {
	    				boolean isCurrentTrack = playlist.isCurrentTrack(itemNum);
	    				if (isCurrentTrack) {
							audioService.saveState();
							audioService.setResumePending(false);
							audioService.seekTo(0);
	    					if (cacheService != null) {
	    						cacheService.setProgress(playlist.getItemKey(itemNum), 0);
	    					}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(itemNum), 0);
						} else {
							needsRefresh = false;
	    				}
	    			} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(itemNum), 0);
					} else {
						needsRefresh = false;
					}
					if (needsRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					}
	    		}
	    		break;
	    	// With the cache service bound, the delete is a direct call; otherwise a DELETE intent
	    	// starts the service to do it.
	    	case 19:
	    		// Delete from cache.
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(itemNum);
		    		if (audioItem != null) {
	    				if (cacheService != null) {
	    					cacheService.deleteItem(audioItem.getUri());
	    				}else {
			    			intent = new Intent("com.sytadex.warch.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.sytadex.warch.extra.FROM_URI", audioItem.getUri());
							startService(intent);
	    				}
		    		}
	    		}
	    		break;
	    	case 13:
	    		// Cancelling needs a bound cache service; without one this choice does nothing.
	    		if (playlist != null && cacheService != null) {
	    			AudioItem audioItem = playlist.getItem(itemNum);
	    			if (audioItem != null) {
	    				cacheService.cancelDownload(audioItem.getUri());
	    			}
	    		}
	    		break;
	    	// Groups 11 and 12 both download cacheable, non-live items, and differ only in the
	    	// third startDownload argument and the AUTOPLAY extra. Group 11 passes true for them
	    	// and group 12 false.
	    	case 11:
	        	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(itemNum);
		            if (audioItem != null && audioItem.isCacheable()) {
		            	if (! audioItem.getTrackType().isLiveStream()) {
	    	    			if (cacheService != null) {
	    		    			// Cache track and load to player.
	    	    				cacheService.startDownload(audioItem.getUri(), false, true);
	    	    			} else {
	    		    			intent = new Intent("com.sytadex.warch.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		            	intent.putExtra("com.sytadex.warch.extra.FROM_URI", audioItem.getUri());
	    		            	intent.putExtra("com.sytadex.warch.extra.AUTOPLAY", true);
	    		    			startService(intent);
	    	    			}
		            	}
		            }
	        	}
	    		break;
	    	case 12:
	        	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(itemNum);
		            if (audioItem != null && audioItem.isCacheable()) {
			            	if (! audioItem.getTrackType().isLiveStream()) {
		    	    			if (cacheService != null) {
	    	    			    	// Cache track.
		    	    				cacheService.startDownload(audioItem.getUri(), false, false);
		    	    			} else {
		    		    			intent = new Intent("com.sytadex.warch.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		            	intent.putExtra("com.sytadex.warch.extra.FROM_URI", audioItem.getUri());
		    		            	intent.putExtra("com.sytadex.warch.extra.AUTOPLAY", false);
		    		    			startService(intent);
		    	    			}
			            	}
		            }
	        	}
	    		break;
	    	default:
	    		return super.onContextItemSelected(item);
	    	}
    		success = true;
    	} else {
    		success = super.onContextItemSelected(item);
    	}
    	return success;
    }

    /**
     * Inflates the list and control bar, wires the buttons, and applies the theme and background.
     * It then restores saved dialog and menu state and obtains a playlist. The playlist is loaded
     * through the manager when user files exist, built from resources otherwise, or left to the
     * manager when a load or expansion is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	    // Create audio list.
        setContentView(R.layout.audio_list);
        // Create music control bar.
        ViewStub musicControlView = (ViewStub) findViewById(R.id.music_controls);
	    if (musicControlView != null) {
		    musicControlView.setLayoutResource(R.layout.music_controls);
		    // The inflated layout keeps its own root ID.
		    musicControlView.setInflatedId(View.NO_ID);
		    View musicControls = musicControlView.inflate();
	    	if (musicControls == null) {
	    		musicControlView.setVisibility(View.GONE);
	    	} else {
		        TextView trackTitle = (TextView) musicControls.findViewById(R.id.track_title);
		        if (trackTitle != null) {
		        	try {
				        // parseColor throws IllegalArgumentException for a malformed string, which
				        // the catch absorbs.
				        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
		        	} catch (IllegalArgumentException e) {
		        	    // Leave the foreground color as is.
		        	}
		        }
	    	}
	    }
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
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
        	shuffleIndicatorBox.setOnClickListener(this);
        }
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
        	repeatIndicatorBox.setOnClickListener(this);
        }
		// Initialize the theme.
		if (themeId == -1) {
			// First start, get the stored theme setting.
			themeId = ActivityHelper.getThemeId(this);
		}
		// Activity Bar.
    	ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
    		ActivityHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
        ListView listView = getListView();
    	registerForContextMenu(listView);
    	// Background image.
    	backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio69262_background_image);
    	}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB 0x7F333333 is dark gray at alpha 127 of 255, about half transparent, laid over
			// the background image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		// Restore saved state.
		boolean hasPendingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    // Restored so dialog 3, if shown again, has an item to fetch info for.
		    pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// With a track info dialog shown or pending, the saved playlist is used at any age, below.
    		hasPendingTrackInfo = showingTrackInfo
                    || pendingInfoItem != null;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasPendingTrackInfo = false;
		}
		needsPlaylistSync = false;
		// A running load or expansion will broadcast its own result, so no new request is started
		// here.
		if (! Audio69262_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is playlist expandable?
			playlistExpandable = Playlist.hasUserFiles(this, R.array.Audio69262_track_types, R.array.Audio69262_track_files);
			if (playlistExpandable) {
				// Playlist may need refreshing.
				needsRefreshAction = true;
			    // Zero is passed when a track info dialog is shown or pending; otherwise the limit
			    // is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
			    long maxAge = (showingTrackInfo || hasPendingTrackInfo) ? 0 : 86400000L;
			    loadPlaylist(maxAge);
			} else {
				// Use hard-coded playlist.
				playlist = new PlaylistExpander(this)
						.setName("Audio69262/playlist_488280_503402_69262")
						.setTracks(this, R.array.Audio69262_track_files,
								R.array.Audio69262_track_titles,
								R.array.Audio69262_track_descriptions,
								R.array.Audio69262_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updatePlaylistView(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// Restore to service, but has not been reloaded yet.
				playlistExpandable = Playlist.hasUserFiles(this,
						R.array.Audio69262_track_types,
						R.array.Audio69262_track_files);
				// Without saved state the flags are recomputed here; with saved state they came
				// from the bundle above.
				needsRefreshAction = playlistExpandable;
			}
			if (Audio69262_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
	    }
    	// Make the volume "hard buttons" control the music volume.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleTracker.onCreate(this, contentLayout);
		UiHelper.setup(this);
		// Captures the display rotation at creation time.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

    /**
     * Builds the per-row menu only for a valid playlist index. Item ids are the raw list position,
     * which onContextItemSelected offsets again. The ringtone entry is also left out on devices
     * without telephony, matching the check in setRingtone.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemNum = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(itemNum)) {
	        AudioItem audioItem = playlist.getItem(itemNum);
	        if (audioItem != null) {
        		// Set the header title to the selected item's title.
	            menu.setHeaderTitle(audioItem.getTitle());
	            // Add the item info menu option.
	            menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        boolean telephony = hasTelephony();
	        if (ringtoneEnabled && telephony) {
	        	// Add a ringtone button.
	        	menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	        	// Add a notification button.
	        	menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	        	// Add a alarm button.
	        	menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
		        // Add a share button.
	        	menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
	        }
        }
	}

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 is the track info view, whose OK button and
     * cancel both go to InfoDialogCancelListener. Dialog 3 is an indeterminate progress dialog
     * whose cancel goes to ProgressDialogCancelListener. The info view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    		case 0: {
    			dialog = DialogFactory.createDialog(this);
    		    break;
    		} case 2: {
    			// Track info dialog.
		        LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			       .setTitle(R.string.track_info_dialog_title)
			       .setView(trackInfoView)
			       .setPositiveButton(android.R.string.ok, new InfoDialogCancelListener(this))
                   .setOnCancelListener(new InfoDialogCancelListener(this));
				dialog = builder.create();
    		    break;
    		} case 3: {
    			// Progress dialog while getting the track info.
    		    ProgressDialog infoDialog =  new ProgressDialog(this);
    		    dialog = infoDialog;
    		    String message = getString(R.string.getting_track_info);
    		    infoDialog.setMessage(message);
    		    infoDialog.setIndeterminate(true);
    			infoDialog.setOnCancelListener(new ProgressDialogCancelListener(this));
    			break;
    		} default: {
    			dialog = super.onCreateDialog(id);
    		    break;
    		}
    	}
        return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Two-pass creation of menu items.
    	MenuInflater inflater = getSupportMenuInflater();
    	// First pass. Hide shareable items that are disabled.
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is computed when the menu is created, from whatever is
					// playing at that moment.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
	    // Second pass. Add shared menu items.
    	inflater.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only for expandable playlists; otherwise it is removed and the
    	// reference cleared, so the spinner helpers skip it.
    	if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshSpinner();
			}
    	} else {
			refreshMenuItem = null;
			// Hide expand menu item if needed.
			menu.removeItem(R.id.refresh);
    	}
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the track info task, drops the pending item and the service reference, and clears
     * the background image's drawables.
     */
    @Override
    protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);
    	super.onDestroy();
    	if (expandTask != null) {
    		expandTask.cancel(true);
    		expandTask = null;
    	}
	    pendingInfoItem = null;
    	this.audioService = null;
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
    	int itemNum = position + listOffset;
    	// Any non-negative playlist index plays, and the base class is still called afterwards.
    	if (itemNum >= 0) {
        	playTrack(itemNum);
    	}
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Items that leave success false fall through to ActivityHelper.handleOptionsItem and then to
     * the superclass. These include both shuffle entries, and the repeat entries when there is no
     * playlist.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        // Handle item selection.
        switch (item.getItemId()) {
        case R.id.stop:
            // Stop button click.
        	if (audioService != null) {
        		// Stop player.
		        Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(msgIntent);
        	}
        	success = true; 
            break;
        case R.id.refresh:
    		// The list position is saved first, so the expanded playlist reopens at the same row.
    		savePlaylistPosition();
        	expandPlaylist();
        	success = true;
	    	break;
	    case R.id.share:
	    	Intent intent = createShareIntent();
		    startActivity(intent);
        	success = true;
	    	break;
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(ShuffleMode.SHUFFLE, null);
	    	break;
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	    	break;
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
		    	setRepeatMode(RepeatMode.OFF, null);
	        	success = true;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		    	setRepeatMode(RepeatMode.ONE_TRACK, null);
	        	success = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
		    	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	success = true;
	    	}
	    	break;
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
	    	break;

	    default:
	        break;
        }
		if (! success) {
			// Handle preference selection.
			success = ActivityHelper.handleOptionsItem(this, item);
		}
		if (! success) {
			// Not handled, handle by superclass.
			success = super.onOptionsItemSelected(item);
		}
        return success;
    }

    @Override
	protected void onPause() {
    	LifecycleTracker.onPause(this);
    	super.onPause();
		// Save current playlist position.
		savePlaylistPosition();
        // Cleared on each pause; onRetainNonConfigurationInstance sets it to true.
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown, and each optional
     * field hides its heading, divider and text together when empty. Dialog 3 starts fetching info
     * for pendingInfoItem, or posts a message when there is none.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case 2:
    		if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
    				String title = trackInfoTitle;
					// A missing title shows the track_has_no_title text instead of hiding the row.
					if (title == null || title.length() <= 0) {
	        			title = getString(R.string.track_has_no_title);
				        titleText.setText(title);
					} else {
				        titleText.setText(title);
					}
				}
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                    	artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
    			}
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
    			}
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
    			}
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
    			}
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
        				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null) {
        					// The scroll view is handed to ScrollToEndRunnable through post, so it
        					// runs on a later pass of the UI thread, after the text set above.
        					scrollView.post(new ScrollToEndRunnable(this, scrollView));
        				}
                    }
    			}
    		}
    	    break;
    	case 3:
    		final AudioItem audioItem = pendingInfoItem;
    		if (audioItem != null) {
    			boolean isLive = audioItem.getTrackType().isLiveStream();
    			// Live stream items use an InfoAsyncTask. Asset items are read from an asset file
    			// descriptor. All others use a StreamInfoTask. Every task is kept in expandTask so
    			// onDestroy can cancel it.
    			if (isLive) {
		    		TrackInfoCallback infoCallback = new TrackInfoCallback(this, audioItem);
    				InfoAsyncTask infoTask = new InfoAsyncTask(infoCallback);
    				expandTask = infoTask;
    				infoTask.execute(audioItem.getUri());
    			} else {
		    		TrackInfoCallback metadataCallback = new TrackInfoCallback(this, audioItem);
		    		// Get the track info.
	    			boolean isAsset = audioItem.isAsset();
	    			if (isAsset) {
	    				AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
	    				expandTask = assetInfoTask;
	    		    	try {
	        				// Open the file.
	    		    		AssetFileDescriptor afd;
		    				String filename = audioItem.getUri();
	        				// A folder "f" and file "t.mp3" give the asset path "f/t.mp3". An empty
	        				// folder leaves the name as it is. A dialog restored after a rotation is
	        				// prepared while playlist still loads; the manager's playlist has the folder.
	        				Playlist folderPlaylist = playlist != null ? playlist : Audio69262_PlaylistManager.getPlaylist();
	        				String filePath = folderPlaylist != null ? folderPlaylist.getFolder() : null;
	        				if (filePath != null && ! "".equals(filePath)) {
	            				filename = filePath + "/" + filename;
	        				}
		    		    	// openFd throws IOException when the asset cannot be opened as a file
		    		    	// descriptor, which lands in the catch below.
		    		    	afd = getAssets().openFd(filename);
		    		    	// Start getting info.
		    		    	assetInfoTask.execute(afd);
	    		    	} catch (IOException e) {
	    		    		e.printStackTrace();
	    		    		expandTask = null;
		    			    pendingInfoItem = null;
	    				    // The error is posted rather than shown directly, so it runs after
	    				    // this prepare call returns.
	    				    if (uiHandler != null) {
		    				    uiHandler.post(new ShowErrorRunnable(this, audioItem));
	    				    }
	    		    	}
	    			} else {
	    				StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
	    				expandTask = streamInfoTask;
	    		    	streamInfoTask.execute(audioItem.getUri());
	    			}
    			}
    		} else {
				// With no pending item, as after a failed asset open cleared it, a message is
				// posted instead of starting a task.
				if (uiHandler != null) {
    				uiHandler.post(new ShowNoItemRunnable(this));
				}
    		}
    	    break;
    	}
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared; any
     * mode other than SEQUENTIAL checks the shuffle-on entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
		    	MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
		    	if (shuffleModeItem != null) {
			    	shuffleModeItem.setChecked(true);
		    	}
			}
    	}
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
				    break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
				    break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
				    break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
		    	MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
		    	if (repeatModeItem != null) {
			    	repeatModeItem.setChecked(true);
		    	}
			}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens. EXPANDED runs the
     * expansion again, SAVED reloads the file if it is under one day old, and any other status
     * does nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio69262_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
			    long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    	// Restore list position in onResume().
    	listState = state.getParcelable("listState");
    }

    @Override
	protected void onResume() {
		super.onResume();
        // The scroll state is applied here, after onCreate has had the chance to set the adapter,
        // and then dropped so it is used only once.
        if (listState != null) {
        	// Restore list position.
        	getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    	LifecycleTracker.onResume(this);
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending or shown track info and its scroll offset, the
     * refresh flags and the status text. onCreate and onRestoreInstanceState read the same keys
     * back.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
       	// Save state for meta-data query.
       	if (pendingInfoItem != null) {
       		outState.putParcelable("GettingTrackInfo", pendingInfoItem);
       	}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken only while the info dialog is showing; otherwise the key is
		// absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
		    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
    	outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless it is bound or a bind is pending, binds the cache service,
     * and registers each broadcast receiver not yet registered; onStop undoes all of these. The
     * seek bar is then refreshed, and it stays disabled while audioService is still null.
     */
    @Override
	protected void onStart() {
    	super.onStart();
    	LifecycleTracker.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.updateActionBar(actionBar, themeId);
    	// Determine whether to use the local or streaming player.
    	playerType = PodcastPreferences.getPlayerType(this);
    	if (! serviceBound && ! bindRequested) {
            bindRequested = true;
		    // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
		    // creates the service if needed.
		    Intent intent = new Intent("com.sytadex.warch.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.sytadex.warch.extra.PLAYER_TYPE", 0);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Set up broadcast listeners.
	    if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytadex.warch.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sytadex.warch.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sytadex.warch.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sytadex.warch.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sytadex.warch.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio69262AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
			    registerReceiver(audioServiceReceiver, intentFilter);
	        }
	    }
	    if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytadex.warch.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sytadex.warch.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio69262SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, intentFilter);
	        }
	    }
	    if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sytadex.warch.Audio69262.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio69262PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, intentFilter);
	        }
	    }
	    if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytadex.warch.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sytadex.warch.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new Audio69262AudioCacheServiceReceiver();
            // This receiver takes no constructor argument, so its activity field is set right
            // after construction and before registration.
            cacheServiceReceiver.activity = this;
	        registerReceiver(cacheServiceReceiver, intentFilter);
	    }
		updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * loadTask, unbinds both services and unregisters the receivers. It also drops the cached
     * title and seek bar views so they are looked up again. cacheService is nulled here, so
     * context-menu deletes and downloads fall back to intents until the next bind.
     */
    @Override
	protected void onStop() {
    	super.onStop();
		if (playlistExpandable && ! Audio69262_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	    if (serviceBound) {
	        unbindService(playerConnection);
	        serviceBound = false;
	    	bindRequested = false;
	    }
	    // Unbound on every stop, matching the bind on every start.
	    unbindService(cacheConnection);
	    cacheService = null;
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (setRingtoneReceiver != null) {
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	if (cacheServiceReceiver != null) {
    		unregisterReceiver(cacheServiceReceiver);
    		cacheServiceReceiver = null;
    	}
        trackTitleView = null;
        seekBar = null;
        // Hiding the spinner also clears showRefreshProgress.
        hideRefreshSpinner();
        LifecycleTracker.onStop(this);
    }

}
