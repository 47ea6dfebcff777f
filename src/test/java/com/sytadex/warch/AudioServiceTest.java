package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService as the screens do: bound for its playlist, started with its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefixes that the suffixes are appended to, giving full broadcast action names and extra
	 * keys.
	 */
	private static final String BROADCAST = "com.sytadex.warch.broadcast.";
	private static final String EXTRA = "com.sytadex.warch.extra.";

	private Application context;
	private Broadcasts broadcasts;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The player stands in for the device: each asset is known by its place in the assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : new String[] {"morning_bell.wav", "evening_chime.wav"}) {
			AssetFileDescriptor afd = context.getAssets().openFd("Audio71656/" + name);
			// Each asset gets Media.DURATION, 2000 ms, so the 2100 ms idles in the tests always
			// let one track end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength()), new MediaInfo(Media.DURATION, 0));
			afd.close();
		}
		// Registered before any action, so the first states() call in a test also sees the
		// broadcasts sent during binding and setPlaylist.
		broadcasts = new Broadcasts(context, BROADCAST + "STATE_CHANGED",
				BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED",
				BROADCAST + "ERROR");
		playlist = new PlaylistExpander(context).setName("Audio71656/playlist")
				.setTracks(context, R.array.Audio71656_track_files, R.array.Audio71656_track_titles,
						R.array.Audio71656_track_descriptions, R.array.Audio71656_track_types)
				.build();
		service = bind();
		service.setPlaylist(playlist);
	}

	@SuppressWarnings("unchecked")
	private AudioService bind() {
		Intent intent = new Intent("com.sytadex.warch.audio.action.START", null, context,
				AudioService.class);
		controller = Robolectric.buildService(AudioService.class, intent).create().bind();
		// The cast is unchecked because onBind returns a plain IBinder.
		return ((ServiceBinder<AudioService>) controller.get().onBind(intent)).getService();
	}

	private void send(String action, int index) {
		controller.withIntent(new Intent(action, null, context, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
		// Runs work posted to the main looper so its effects are in place before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The states broadcast since the last call.
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts.received) {
			if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		// Clears every received broadcast, not only state changes, so the position and text
		// broadcasts are dropped as well.
		broadcasts.received.clear();
		return states;
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// Two asset tracks
		playlist = new PlaylistExpander("two", "Audio71656/two")
				.addTracks(new String[] {"morning_bell.wav", "evening_chime.wav"},
						new String[] {"Bell", "Chime"}, new String[0], new String[] {"asset", "asset"})
				.build();
		service.setPlaylist(playlist);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(1, playlist.getCurrentTrack());
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(0, playlist.getCurrentTrack());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(1, playlist.getCurrentTrack());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void failingSourceIsReported() {
		playlist = new PlaylistExpander("bad", "Audio71656/bad")
				.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[0],
						new String[] {"asset"})
				.build();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// The error may come from another thread, so await keeps running the looper, for up to 10
		// seconds, until it arrives.
		assertEquals("Unable to play Missing", broadcasts.await(BROADCAST + "ERROR")
				.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(List.of("Preparing", "Stopped"), states());
	}

	@Test
	public void newInstanceResumesSavedState() {
		send(service.getPlayAction(), 1);
		service.seekTo(700);
		// Lets work the seek posted to the main looper run before the state is saved.
		shadowOf(Looper.getMainLooper()).idle();
		service.saveState();
		// The first instance is destroyed, so the second can only get the track and the 700 ms
		// position through the saved state.
		controller.destroy();

		AudioService next = bind();
		assertTrue(playlist.isSamePlaylist(next.getPlaylist()));
		assertEquals(1, next.getPlaylist().getCurrentTrack());
		// As the screens do before PLAY.
		next.saveState();
		send(next.getPlayAction(), 1);
		assertEquals("Evening Chime", next.getNowPlayingText());
		assertEquals(700, next.getCurrentPosition());
	}
}
