/*
 * Writes a playlist to a private app file as one JSON object, with the save time under "timestamp"
 * and the playlist under "playlist", and reads it back the same way. Enums go out by name() and
 * come back through valueOf. Tracks and the play order are stored as JSON arrays. The volatile
 * state is the only field shared across threads. load checks it before starting, after each 8 KB
 * chunk, after reading and before each track, and a cancel ends the load quietly with the old
 * playlist and timestamp kept.
 */
package com.sytadex.warch;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a Playlist as JSON in the app's files dir and loads it back. timestamp is the time the
 * file was saved. state follows the task: another thread may set it to CANCELLED, and a load then
 * stops without a playlist.
 */
public class PlaylistFile {
	/**
	 * Volatile so that a CANCELLED set on another thread is seen by the next check inside load and
	 * fromJson.
	 */
	public volatile TaskState state = TaskState.PENDING;
	/**
	 * Top-level save time in milliseconds: save sets it just before writing, and load sets it only
	 * after the whole playlist has been parsed.
	 */
	public long timestamp;
	private Playlist playlist;

	public PlaylistFile() {
	}

	/**
	 * Used for saving, since toJson reads every field of the playlist given here.
	 */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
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

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	/**
	 * Throws FileNotFoundException when there is no such file, IOException when it can't be read
	 * or isn't a saved playlist.
	 */
	public void load(Context context, String filename) throws IOException {
		// A cancel before the start leaves the file unopened and returns without an exception.
		if (isCancelled()) {
			return;
		}
		state = TaskState.RUNNING;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The cancel check runs after each read, so a cancel stops the loop after at most
				// one more 8 KB chunk, and that chunk is not kept.
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
			// A cancel may have cut the text short; returning here keeps it from being parsed.
			if (isCancelled()) {
				return;
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Playlist loaded = fromJson(json.getJSONObject("playlist"));
			// Null only after a cancel between tracks; playlist and timestamp keep their earlier
			// values.
			if (loaded == null) {
				return;
			}
			timestamp = json.getLong("timestamp");
			playlist = loaded;
			finish();
		}
		catch (JSONException e) {
			// Bad JSON syntax, a missing required key or a value of the wrong type all end up
			// here, as an IOException naming the file.
			fail();
			throw new IOException("Not a saved playlist: " + filename, e);
		}
		catch (IllegalArgumentException e) {
			// Thrown by valueOf when a stored enum name is not a constant of its enum, e.g. an
			// unknown "repeatMode" string.
			fail();
			throw new IOException("Not a saved playlist: " + filename, e);
		}
		catch (IOException e) {
			// A FileNotFoundException for a missing file arrives here too and is rethrown as it
			// is.
			fail();
			throw e;
		}
	}

	public Playlist readPlaylist(Context context) {
		return playlist;
	}

	public void save(Context context, String filename) throws IOException {
		// Save has no cancel checks; any earlier state, CANCELLED included, becomes RUNNING.
		state = TaskState.RUNNING;
		try {
			JSONObject json = new JSONObject();
			timestamp = System.currentTimeMillis();
			json.put("timestamp", timestamp);
			json.put("playlist", toJson(playlist));
			// MODE_PRIVATE replaces any file of that name, so each save leaves one playlist in it.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
			finish();
		}
		catch (JSONException e) {
			fail();
			throw new IOException("Can't write playlist: " + filename, e);
		}
		catch (IOException e) {
			fail();
			throw e;
		}
	}

	// A cancel from another thread is kept, not overwritten.
	private synchronized void finish() {
		if (!isCancelled()) {
			state = TaskState.FINISHED;
		}
	}

	private synchronized void fail() {
		if (!isCancelled()) {
			state = TaskState.FAILED;
		}
	}

	/**
	 * A null string field is left out, since org.json removes a key put with null; fromJson's
	 * optString with a null fallback reads it back as null.
	 */
	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", playlist.id);
		json.put("name", playlist.name);
		json.put("description", playlist.description);
		json.put("owner", playlist.owner);
		json.put("timestamp", playlist.timestamp);
		json.put("modified", playlist.modified);
		json.put("category", playlist.category);
		json.put("type", playlist.type);
		json.put("language", playlist.language);
		json.put("artwork", playlist.artwork);
		json.put("version", playlist.version);
		json.put("properties", playlist.properties);
		json.put("settings", playlist.settings);
		json.put("position", playlist.position);
		json.put("loadMode", playlist.loadMode.name());
		json.put("shuffleMode", playlist.shuffleMode.name());
		json.put("repeatMode", playlist.repeatMode.name());
		json.put("playerState", playlist.playerState.name());
		json.put("currentTrack", playlist.currentTrack);
		JSONArray order = new JSONArray();
		for (int index : playlist.order) {
			order.put(index);
		}
		json.put("order", order);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.tracks) {
			JSONObject track = new JSONObject();
			track.put("uri", item.getUri());
			track.put("title", item.getTitle());
			track.put("description", item.getDescription());
			track.put("type", item.getTrackType().name());
			track.put("artist", item.getArtist());
			track.put("album", item.getAlbum());
			track.put("year", item.getYear());
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	// Returns null when cancelled part way.
	private Playlist fromJson(JSONObject json) throws JSONException {
		// Keys read with get* are required and throw JSONException when missing; keys read with
		// opt* default to null, or to 0 for numbers.
		Playlist loaded = new Playlist();
		loaded.id = json.getString("id");
		loaded.name = json.optString("name", null);
		loaded.description = json.optString("description", null);
		loaded.owner = json.optString("owner", null);
		loaded.timestamp = json.optLong("timestamp");
		loaded.modified = json.optLong("modified");
		loaded.category = json.optString("category", null);
		loaded.type = json.optString("type", null);
		loaded.language = json.optString("language", null);
		loaded.artwork = json.optString("artwork", null);
		loaded.version = json.optString("version", null);
		loaded.properties = json.optString("properties", null);
		loaded.settings = json.optString("settings", null);
		loaded.position = json.optInt("position");
		loaded.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		loaded.playerState = PlayerState.valueOf(json.getString("playerState"));
		loaded.currentTrack = json.getInt("currentTrack");
		JSONArray order = json.getJSONArray("order");
		loaded.order = new int[order.length()];
		// Copied element by element, so a saved order of [2, 0, 1] loads as the same array.
		for (int i = 0; i < order.length(); i++) {
			loaded.order[i] = order.getInt(i);
		}
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			// Checked once per track, so a cancel drops the partly built playlist at the next
			// track.
			if (isCancelled()) {
				return null;
			}
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("uri"),
					track.optString("title", null), track.optString("description", null),
					TrackType.valueOf(track.getString("type")));
			item.setDetails(track.optString("artist", null), track.optString("album", null),
					track.optString("year", null));
			loaded.tracks.add(item);
		}
		return loaded;
	}
}
