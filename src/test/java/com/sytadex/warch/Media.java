package com.sytadex.warch;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.sytadex.warch.stubs.StreamServer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The device's and the outside world's part in a run: the radio and file host (the stubs/
 * server on 127.0.0.1:8765, where the resource arrays point) and the media the device would
 * decode, registered with Robolectric's MediaPlayer and MediaMetadataRetriever stand-ins.
 */
final class Media {
	static final String STREAM = "http://127.0.0.1:8765/audio/harbour_waves.wav";
	static final String LIVE = "http://127.0.0.1:8765/radio/live.pls";
	static final int DURATION = 2000;

	private Media() {
	}

	/** An asset's media source, told apart from the others by its place in the app's package. */
	static DataSource asset(Context context, String path) throws IOException {
		AssetFileDescriptor file = context.getAssets().openFd(path);
		try {
			return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
					file.getLength());
		}
		finally {
			file.close();
		}
	}

	static byte[] read(Context context, String path) throws IOException {
		InputStream in = context.getAssets().open(path);
		try {
			byte[] bytes = new byte[in.available()];
			int count = 0;
			while (count < bytes.length) {
				count += in.read(bytes, count, bytes.length - count);
			}
			return bytes;
		}
		finally {
			in.close();
		}
	}

	// Title, artist, album and year from fields 1 to 4.
	private static void tag(DataSource source, String[] fields) {
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		for (int i = 0; i < keys.length; i++) {
			ShadowMediaMetadataRetriever.addMetadata(source, keys[i], fields[i + 1]);
		}
	}

	/**
	 * Starts the host, puts the user's own recording in Music/Audio69262 on external storage and
	 * registers every track of both playlists with the media stand-ins.
	 */
	static StreamServer start(Context context) throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String[][] assets = {
			{"Audio71656/morning_bell.wav", "Morning Bell", "Warch Sounds", "Tones", "2026"},
			{"Audio71656/evening_chime.wav", "Evening Chime", "Warch Sounds", "Tones", "2025"},
			{"Audio69262/forest_birds.wav", "Forest Birds", "Nature", "", ""},
			{"Audio69262/rain_drops.wav", "Rain Drops", "", "", ""},
		};
		for (String[] asset : assets) {
			DataSource source = asset(context, asset[0]);
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			tag(source, asset);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
				new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE),
				new ShadowMediaPlayer.MediaInfo(-1, 0));
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Audio69262");
		folder.mkdirs();
		File recording = new File(folder, "my_recording.wav");
		FileOutputStream out = new FileOutputStream(recording);
		out.write(read(context, "Audio69262/rain_drops.wav"));
		out.close();
		DataSource source = DataSource.toDataSource(recording.getAbsolutePath());
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		tag(source, new String[] {null, "Waves", "Warch Band", "Shore", "2026"});

		StreamServer server = new StreamServer(8765);
		byte[] audio = read(context, "Audio71656/evening_chime.wav");
		server.addFile("/audio/harbour_waves.wav", "audio/wav", audio,
				"icy-name", "Harbour Waves", "icy-description", "Recorded at the old harbour");
		server.addStream("/radio/live", "audio/mpeg", audio, 8192, "Warch Band - Night Song",
				"icy-name", "Warch Radio", "icy-description", "Music all night");
		server.addPlaylist("/radio/live.pls", "Warch Radio", "/radio/live");
		return server;
	}
}
