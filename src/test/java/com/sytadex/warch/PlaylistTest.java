/*
 * Checks Playlist, PlaylistExpander and PlaylistFile directly, without a service. The tests cover
 * a save-and-load round trip of every attribute, detection of a user files entry in the resource
 * arrays, cancelled expansion, and shuffle order. setUp clears the shared state before each test.
 */
package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	/**
	 * Three asset tracks with an empty descriptions array and the given repeat mode.
	 */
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
		// Item details are set after build, so the round trip also covers item-level fields.
		playlist.getItem(0).setDetails("artist", "album", "1999");
		new PlaylistFile(playlist).save(context, "round.json");

		PlaylistFile file = new PlaylistFile();
		file.load(context, "round.json");
		Playlist loaded = file.readPlaylist(context);
		// The file's own timestamp is set when saving, apart from the playlist's 123.
		assertTrue(file.timestamp > 0);
		assertTrue(playlist.sameAs(loaded));
		assertTrue(playlist.hasSameOrder(loaded));
		// The folder is the part of the name before the slash: "Audio71656/list" gives
		// "Audio71656".
		assertEquals("Audio71656", loaded.getFolder());
		assertEquals(ShuffleMode.SHUFFLE, loaded.getShuffleMode());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals("art.png", loaded.getArtwork());
		assertEquals(456L, loaded.getModified());
		assertEquals(123L, loaded.getTimestamp());
		assertEquals("album", loaded.getItem(0).getAlbum());
	}

	@Test
	public void onlyAPlaylistWithAUserFilesEntryIsExpandable() {
		assertTrue(Playlist.hasUserFiles(context, R.array.Audio69262_track_types,
				R.array.Audio69262_track_files));
		assertFalse(Playlist.hasUserFiles(context, R.array.Audio71656_track_types,
				R.array.Audio71656_track_files));
	}

	@Test
	public void cancelledExpansionBuildsNothing() {
		PlaylistExpander expander = new PlaylistExpander("id", "list");
		expander.cancel();
		// After cancel, build returns null instead of a playlist.
		assertNull(expander.build());
		assertTrue(expander.isCancelled());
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
