package com.sytadex.warch;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A named list of tracks with a current track, play order and modes. Built by PlaylistExpander,
 * stored by PlaylistFile. The id stays the same when a playlist is rebuilt, so isSamePlaylist
 * tells whether two objects are versions of one playlist.
 */
public class Playlist {
	/**
	 * Folder listings found while expanding user files, shared by all playlists until
	 * clearSharedState is called.
	 */
	private static final Map<String, File[]> userFiles = new HashMap<String, File[]>();
	private static final Random random = new Random();

	String id;
	String name;
	String description;
	String owner;
	long timestamp;
	long modified;
	String category;
	String type;
	String language;
	String artwork;
	String version;
	String properties;
	String settings;
	int position;
	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	int currentTrack = -1;
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	/** Play order used in SHUFFLE mode: track indexes. */
	int[] order = new int[0];

	// True when any entry of the resource arrays is a folder of user files.
	static boolean hasUserFiles(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.parse(types[i]) == TrackType.USER_FILES && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	// Forgets the folder listings, so the next expansion reads the folders again.
	static void clearSharedState() {
		synchronized (userFiles) {
			userFiles.clear();
		}
	}

	static File[] listUserFiles(File folder) {
		synchronized (userFiles) {
			File[] files = userFiles.get(folder.getPath());
			if (files == null) {
				files = folder.listFiles();
				files = files != null ? files : new File[0];
				Arrays.sort(files);
				userFiles.put(folder.getPath(), files);
			}
			return files;
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	// The part of the name before "/", which is also the playlist's folder in the assets.
	public String getFolder() {
		if (name == null) {
			return null;
		}
		int slash = name.indexOf('/');
		return slash < 0 ? "" : name.substring(0, slash);
	}

	public String getDescription() {
		return description;
	}

	public String getOwner() {
		return owner;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getModified() {
		return modified;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	public String getLanguage() {
		return language;
	}

	public String getArtwork() {
		return artwork;
	}

	public String getVersion() {
		return version;
	}

	public String getProperties() {
		return properties;
	}

	public String getSettings() {
		return settings;
	}

	public int getPosition() {
		return position;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public int getCurrentTrack() {
		return currentTrack;
	}

	public void setCurrentTrack(int index) {
		currentTrack = index;
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentTrack;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	// The key the cache stores the track's progress under.
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (AudioItem.isSame(tracks.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (AudioItem.equal(tracks.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	// The same playlist with the same tracks in the same list order and the same current track.
	public boolean sameAs(Playlist other) {
		if (!isSamePlaylist(other) || other.tracks.size() != tracks.size()
				|| other.currentTrack != currentTrack) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!AudioItem.isSame(tracks.get(i), other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	// New random play order that starts with the current track, which stays current.
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			if (i != currentTrack) {
				indexes.add(i);
			}
		}
		synchronized (random) {
			Collections.shuffle(indexes, random);
		}
		if (isValidIndex(currentTrack)) {
			indexes.add(0, currentTrack);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	// Index of the track at this place of the play order.
	private int trackAt(int place) {
		return shuffleMode == ShuffleMode.SHUFFLE && order.length == tracks.size()
				? order[place] : place;
	}

	private int placeOf(int index) {
		for (int place = 0; place < tracks.size(); place++) {
			if (trackAt(place) == index) {
				return place;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. A track that ends on its own is repeated in
	 * ONE_TRACK mode; the end of the order wraps in ALL_TRACKS mode. Returns false, leaving the
	 * current track as it is, when there is no next track.
	 */
	public boolean skipToNext(SkipType skipType) {
		int count = tracks.size();
		if (count == 0) {
			return false;
		}
		int place = placeOf(currentTrack);
		if (place == -1) {
			currentTrack = trackAt(0);
			return true;
		}
		if (skipType == SkipType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (place + 1 < count) {
			currentTrack = trackAt(place + 1);
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentTrack = trackAt(0);
		}
		else {
			return false;
		}
		return true;
	}

	// Moves to the previous track of the play order, wrapping to the last in ALL_TRACKS mode.
	public boolean skipToPrevious() {
		int count = tracks.size();
		if (count == 0) {
			return false;
		}
		int place = placeOf(currentTrack);
		if (place == -1) {
			currentTrack = trackAt(0);
		}
		else if (place > 0) {
			currentTrack = trackAt(place - 1);
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentTrack = trackAt(count - 1);
		}
		else {
			return false;
		}
		return true;
	}
}
