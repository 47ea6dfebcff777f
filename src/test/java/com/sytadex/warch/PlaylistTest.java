package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The model's rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Application context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Playlist.clearSharedState();
	}

	private static Playlist threeTracks(RepeatMode repeatMode) {
		return new PlaylistExpander("id", "Audio71656/list")
				.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
						new String[0], new String[] {"asset", "asset", "asset"})
				.setRepeatMode(repeatMode)
				.build();
	}

	@Test
	public void savedPlaylistLoadsBackWithAllItsAttributes() throws Exception {
		Playlist playlist = new PlaylistExpander("id-1", "Audio71656/list")
				.setDescription("desc").setOwner("owner").setTimestamp(123L).setModified(456L)
				.setCategory("cat").setType("type").setLanguage("en").setArtwork("art.png")
				.setVersion("2").setProperties("p").setSettings("s").setPosition(7)
				.setShuffleMode(ShuffleMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS)
				.setCurrentTrack(1)
				.addTracks(new String[] {"a.wav", "http://127.0.0.1:8765/b.wav", "x.pls"},
						new String[] {"A", "B", "X"}, new String[] {"d1", "d2", "d3"},
						new String[] {"asset", "stream", "live_stream"})
				.build();
		playlist.getItem(0).setDetails("artist", "album", "1999");
		new PlaylistFile(playlist).save(context, "round.json");

		PlaylistFile file = new PlaylistFile();
		file.load(context, "round.json");
		Playlist loaded = file.readPlaylist(context);
		assertTrue(file.timestamp > 0);
		assertTrue(playlist.sameAs(loaded));
		assertTrue(playlist.hasSameOrder(loaded));
		assertEquals("Audio71656", loaded.getFolder());
		assertEquals(1, loaded.getCurrentTrack());
		assertEquals(ShuffleMode.SHUFFLE, loaded.getShuffleMode());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals("art.png", loaded.getArtwork());
		assertEquals(456L, loaded.getModified());
		assertEquals(123L, loaded.getTimestamp());
		assertEquals("album", loaded.getItem(0).getAlbum());
		assertTrue(loaded.getItem(1).isCacheable());
		assertTrue(loaded.getItem(2).getTrackType().isLiveStream());
	}

	@Test
	public void userFilesEntryExpandsIntoTheAudioFilesOfItsFolder() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Audio69262");
		folder.mkdirs();
		new File(folder, "b_song.mp3").createNewFile();
		new File(folder, "a_song.wav").createNewFile();
		new File(folder, "notes.txt").createNewFile();

		assertTrue(Playlist.hasUserFiles(context, R.array.Audio69262_track_types,
				R.array.Audio69262_track_files));
		assertFalse(Playlist.hasUserFiles(context, R.array.Audio71656_track_types,
				R.array.Audio71656_track_files));
		Playlist playlist = new PlaylistExpander(context).setName("Audio69262/list")
				.setTracks(context, R.array.Audio69262_track_files, R.array.Audio69262_track_titles,
						R.array.Audio69262_track_descriptions, R.array.Audio69262_track_types)
				.build();
		assertEquals(6, playlist.getTracks().size());
		assertEquals("forest_birds.wav", playlist.getItem(0).getUri());
		assertEquals("a_song", playlist.getItem(4).getTitle());
		assertEquals(new File(folder, "b_song.mp3").getAbsolutePath(), playlist.getItem(5).getUri());
		assertEquals(TrackType.FILE, playlist.getItem(5).getTrackType());
	}

	@Test
	public void cancelledExpansionBuildsNothing() {
		PlaylistExpander expander = new PlaylistExpander("id", "list");
		expander.cancel();
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void skipToNextFollowsTheRepeatMode() {
		Playlist off = threeTracks(RepeatMode.OFF);
		off.setCurrentTrack(2);
		assertFalse(off.skipToNext(SkipType.AUTOMATIC));
		assertEquals(2, off.getCurrentTrack());

		Playlist one = threeTracks(RepeatMode.ONE_TRACK);
		one.setCurrentTrack(1);
		assertTrue(one.skipToNext(SkipType.AUTOMATIC));
		assertEquals(1, one.getCurrentTrack());
		assertTrue(one.skipToNext(SkipType.MANUAL));
		assertEquals(2, one.getCurrentTrack());

		Playlist all = threeTracks(RepeatMode.ALL_TRACKS);
		all.setCurrentTrack(2);
		assertTrue(all.skipToNext(SkipType.AUTOMATIC));
		assertEquals(0, all.getCurrentTrack());
		assertTrue(all.skipToPrevious());
		assertEquals(2, all.getCurrentTrack());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
		Playlist playlist = threeTracks(RepeatMode.OFF);
		playlist.setShuffleMode(ShuffleMode.SHUFFLE);
		playlist.setCurrentTrack(1);
		playlist.shuffle();
		assertEquals(1, playlist.getCurrentTrack());
		boolean[] seen = new boolean[3];
		seen[1] = true;
		while (playlist.skipToNext(SkipType.MANUAL)) {
			assertFalse(seen[playlist.getCurrentTrack()]);
			seen[playlist.getCurrentTrack()] = true;
		}
		assertTrue(seen[0] && seen[2]);
		assertFalse(playlist.hasSameOrder(threeTracks(RepeatMode.OFF)));
	}
}
