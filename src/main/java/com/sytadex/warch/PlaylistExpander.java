/*
 * Collects playlist fields through chained setters into one Playlist it owns, gathers entries in a
 * list, and build() turns the entries into the playlist's tracks. The state moves from PENDING to
 * RUNNING to FINISHED, or to CANCELLED when cancel() is called from any thread. build checks it
 * before starting, after each entry and before returning, and answers null once cancelled. Each
 * build clears Playlist's shared folder listings first, so a folder is read afresh. Every
 * successful build returns the same Playlist object.
 */
package com.sytadex.warch;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist. Entries are given as tracks or as the four resource arrays (files, titles,
 * descriptions, types); build() expands every USER_FILES entry into the audio files found in its
 * folder on external storage and takes the other entries as they are. A build can be cancelled
 * from another thread, and then returns null.
 */
public class PlaylistExpander {
	/**
	 * Compared with lowered file names, so endings match in any case; files with other endings are
	 * skipped.
	 */
	private static final String[] AUDIO_EXTENSIONS = {
		".mp3", ".ogg", ".oga", ".wav", ".m4a", ".aac", ".flac", ".mid", ".amr", ".3gp", ".wma"
	};

	private final Playlist playlist = new Playlist();
	private final List<AudioItem> entries = new ArrayList<AudioItem>();
	/**
	 * Volatile, so a cancel() on another thread is seen by the build loop without locking.
	 */
	private volatile TaskState state = TaskState.PENDING;

	public PlaylistExpander(Context context) {
		// Stamps the playlist with the current time; id and name stay null until setName gives
		// both.
		playlist.timestamp = System.currentTimeMillis();
	}

	public PlaylistExpander(String id, String name) {
		// Keeps the given id, so a later setName changes only the name.
		playlist.id = id;
		playlist.name = name;
	}

	// Without an id of its own, the playlist is known by its name.
	public PlaylistExpander setName(String name) {
		playlist.name = name;
		if (playlist.id == null) {
			playlist.id = name;
		}
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistExpander setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	public PlaylistExpander setTimestamp(long timestamp) {
		playlist.timestamp = timestamp;
		return this;
	}

	public PlaylistExpander setModified(long modified) {
		playlist.modified = modified;
		return this;
	}

	public PlaylistExpander setCategory(String category) {
		playlist.category = category;
		return this;
	}

	public PlaylistExpander setType(String type) {
		playlist.type = type;
		return this;
	}

	public PlaylistExpander setLanguage(String language) {
		playlist.language = language;
		return this;
	}

	public PlaylistExpander setArtwork(String artwork) {
		playlist.artwork = artwork;
		return this;
	}

	public PlaylistExpander setVersion(String version) {
		playlist.version = version;
		return this;
	}

	public PlaylistExpander setProperties(String properties) {
		playlist.properties = properties;
		return this;
	}

	public PlaylistExpander setSettings(String settings) {
		playlist.settings = settings;
		return this;
	}

	public PlaylistExpander setPosition(int position) {
		playlist.position = position;
		return this;
	}

	public PlaylistExpander setCurrentTrack(int currentTrack) {
		playlist.currentTrack = currentTrack;
		return this;
	}

	public PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
		playlist.loadMode = loadMode;
		return this;
	}

	public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
		playlist.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		playlist.repeatMode = repeatMode;
		return this;
	}

	// Tracks carried over from an earlier version of the playlist.
	public PlaylistExpander setTracks(List<AudioItem> tracks) {
		// Replaces any earlier entries; USER_FILES entries among them are expanded again at build.
		entries.clear();
		entries.addAll(tracks);
		return this;
	}

	public PlaylistExpander setTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		// Clears the entries before adding, while addTracks alone appends.
		entries.clear();
		return addTracks(resources.getStringArray(filesResId),
				resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId),
				resources.getStringArray(typesResId));
	}

	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		// files decides the count. A shorter titles, descriptions or types array leaves the
		// missing fields null, e.g. 5 files with 3 titles give the last 2 no title; a missing type
		// is whatever TrackType.parse makes of null.
		for (int i = 0; i < files.length; i++) {
			entries.add(new AudioItem(files[i],
					i < titles.length ? titles[i] : null,
					i < descriptions.length ? descriptions[i] : null,
					TrackType.parse(i < types.length ? types[i] : null)));
		}
		return this;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public Playlist build() {
		// A cancel before build starts returns null without changing any state.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		// Each expansion reads the user's folders afresh.
		Playlist.clearSharedState();
		// Tracks go to a fresh list that replaces playlist.tracks only when every entry is done,
		// so a build cancelled in the loop leaves the earlier tracks in place.
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (AudioItem entry : entries) {
			if (entry.getTrackType() == TrackType.USER_FILES) {
				addUserFiles(tracks, entry);
			}
			else {
				tracks.add(entry);
			}
			// Checked after each entry, so a cancel takes effect after at most one more folder
			// expansion.
			if (isCancelled()) {
				return null;
			}
		}
		playlist.tracks = tracks;
		// shuffle builds its order over the final track indexes, putting a valid currentTrack
		// first, so it must follow the assignment above.
		if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
		// A cancel during the shuffle still yields null, though playlist.tracks has already been
		// replaced.
		if (isCancelled()) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	// The folder is a path on external storage; each audio file in it becomes a FILE track.
	private void addUserFiles(List<AudioItem> tracks, AudioItem entry) {
		File folder = new File(entry.getUri());
		// A relative path is taken under external storage, e.g. Music/Jazz becomes Music/Jazz in
		// the external storage directory; an absolute path is used as it is.
		if (!folder.isAbsolute()) {
			folder = new File(Environment.getExternalStorageDirectory(), entry.getUri());
		}
		// Listings come sorted and cached from Playlist; a missing or unreadable folder lists as
		// empty and adds nothing.
		for (File file : Playlist.listUserFiles(folder)) {
			String fileName = file.getName();
			String lowerName = fileName.toLowerCase(Locale.US);
			for (String extension : AUDIO_EXTENSIONS) {
				// Subfolders are skipped even when their names end in an audio extension.
				if (file.isFile() && lowerName.endsWith(extension)) {
					// The title is the name without its matched ending, e.g. Song.MP3 gives Song;
					// the track keeps the folder entry's description.
					String title = fileName.substring(0, fileName.length() - extension.length());
					tracks.add(new AudioItem(file.getAbsolutePath(), title,
							entry.getDescription(), TrackType.FILE));
					// Stops at the first matching extension, so each file is added once.
					break;
				}
			}
		}
	}
}
