package com.sytadex.warch;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it (action
 * com.sytadex.warch.audio.action.START) to hand over the playlist and read the player, and start it
 * with the play, pause, stop, next and previous actions. Every change is broadcast with category
 * DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "AudioService";
	private static final String ACTION = "com.sytadex.warch.audio.action.";
	private static final String EXTRA = "com.sytadex.warch.extra.";
	private static final String PLAYLIST_FILE = "AudioService_playlist.json";
	private static final String PREFERENCES = "com.sytadex.warch.AudioService";

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/** Where the track being prepared starts, in milliseconds. */
	private int startPosition;
	/** While set, playing the playlist's current track continues from resumePosition. */
	private boolean resumePending;
	private int resumePosition;

	// A new instance goes on with the playlist, track and position that saveState kept.
	@Override
	public void onCreate() {
		super.onCreate();
		PlaylistFile file = new PlaylistFile();
		try {
			file.load(this, PLAYLIST_FILE);
			playlist = file.readPlaylist(this);
			playlist.setPlayerState(state);
		}
		catch (IOException e) {
			// Nothing saved, or unreadable: no playlist yet.
		}
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		resumePosition = preferences.getInt("position", 0);
		resumePending = preferences.getBoolean("resumePending", false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		}
		else if (getPauseAction().equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.skipToNext(SkipType.MANUAL)) {
				startTrack(0);
			}
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.skipToPrevious()) {
				startTrack(0);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/**
	 * A paused track goes on where it stopped when it is the item at this index; otherwise the
	 * track at the index (or the current one, or the first when there is none) starts.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (state == PlayerState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		boolean resume = resumePending && playlist.isCurrentTrack(index);
		resumePending = false;
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentTrack(index);
		}
		else if (playlist.getCurrentItem() == null) {
			playlist.skipToNext(SkipType.MANUAL);
		}
		startTrack(resume ? resumePosition : 0);
	}

	// Prepares the playlist's current track; onPrepared starts it.
	private void startTrack(int position) {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		release();
		currentItem = item;
		startPosition = position;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlayerState.Preparing);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		sendBroadcast(broadcast("TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				// Streams and live streams by their URL, files by their path.
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			Log.w(TAG, "Can't play " + item.getUri(), e);
			fail();
		}
		catch (RuntimeException e) {
			Log.w(TAG, "Can't play " + item.getUri(), e);
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	// The playlist's repeat and shuffle modes choose the next track; at the end it stops.
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.skipToNext(SkipType.AUTOMATIC)) {
			startTrack(0);
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "Player error " + what + ", " + extra);
		fail();
		return true;
	}

	// Stops, then tells the screens which track failed.
	private void fail() {
		String message = getString(R.string.error_playing_track, getNowPlayingText());
		stop();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void stop() {
		release();
		currentItem = null;
		setResumePending(false);
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent("com.sytadex.warch.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	// True when the player has a prepared track, so its position and duration are known.
	private boolean isStarted() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public void seekTo(int position) {
		if (isStarted()) {
			player.seekTo(position);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	// In milliseconds, -1 when unknown.
	public int getDuration() {
		return isStarted() ? player.getDuration() : -1;
	}

	// In milliseconds, -1 when unknown.
	public int getCurrentPosition() {
		return isStarted() ? player.getCurrentPosition() : -1;
	}

	// The current track's title (its uri when it has none), or the no_track text.
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	// True from the start of a track until it stops.
	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public PlayerState getState() {
		return state;
	}

	// Nothing is loaded.
	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	// A track is being prepared or played (not paused).
	public boolean isActive() {
		return state == PlayerState.Preparing || state == PlayerState.Playing;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Keeps the playlist (with its current track) in a file and the position of the track playing
	 * in the preferences, for this instance and the next. A position to go on from sets
	 * resumePending. The position counts only for the playlist's current track; with no started
	 * track, the position and resumePending stay as they are.
	 */
	public void saveState() {
		if (playlist != null) {
			try {
				new PlaylistFile(playlist).save(this, PLAYLIST_FILE);
			}
			catch (IOException e) {
				Log.w(TAG, "Can't save the playlist", e);
			}
		}
		if (!isStarted()) {
			return;
		}
		boolean current = playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem());
		resumePosition = current ? Math.max(getCurrentPosition(), 0) : 0;
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
				.putInt("position", resumePosition).commit();
		setResumePending(resumePosition > 0);
	}

	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
				.putBoolean("resumePending", resumePending).commit();
	}

	// Screens start the first track on opening, even when this playlist is already playing.
	@SuppressWarnings("deprecation")
	public boolean isAutoplayForced() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay_forced", false);
	}

	// Screens start the first track on opening unless this playlist is already playing.
	@SuppressWarnings("deprecation")
	public boolean isAutoplayEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay", false);
	}
}
