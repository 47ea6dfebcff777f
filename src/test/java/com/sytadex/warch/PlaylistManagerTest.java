/*
 * Runs the same tests against each numbered playlist manager service, which is loaded by name
 * through reflection. Each request starts a fresh instance with an intent whose action carries
 * that manager's prefix, and the test waits for the answer broadcast. The manager's current
 * playlist and status are read and set through static methods found by reflection under
 * alternative names. setUp clears Playlist's shared state so that one run's playlist does not
 * carry into the next.
 */
package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Drives each playlist manager by the intents the screens send, as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each number becomes the class Audio<number>_PlaylistManager and a run named Audio<number>.
	 */
	static final String[] MANAGERS = {"69262", "71656", "68642", "68725", "68750", "68873", "68894",
		"69060", "70958", "70977", "71044", "71203", "71343", "71350", "71481", "71589", "71628",
		"71653", "71682"};
	/**
	 * The extra keys are shared by all managers, while actions and broadcasts take the per-manager
	 * prefix.
	 */
	private static final String EXTRA = "com.sytadex.warch.PlaylistManager.extra.";
	private static final String FILENAME = "test_playlist.json";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (String number : MANAGERS) {
			list.add(new Object[] {number});
		}
		return list;
	}

	private final String number;
	private final Class<? extends Service> managerClass;
	private final String prefix;
	private Application context;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String number) throws ClassNotFoundException {
		this.number = number;
		managerClass = (Class<? extends Service>) Class.forName(
				"com.sytadex.warch.Audio" + number + "_PlaylistManager");
		prefix = "com.sytadex.warch.Audio" + number + ".PlaylistManager.";
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Playlist.clearSharedState();
	}

	/**
	 * Tries each name in order with exactly these parameter types and invokes the first one found
	 * on a null receiver, so only static methods work. setAccessible allows private ones. An
	 * exception thrown by the method itself arrives wrapped in InvocationTargetException and is
	 * not caught here. If no name matches, the NoSuchMethodException is thrown with the first
	 * name.
	 */
	private Object callStatic(String[] names, Class<?>[] types, Object... args) throws Exception {
		for (String name : names) {
			try {
				Method method = managerClass.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method.invoke(null, args);
			}
			catch (NoSuchMethodException e) {
				// try the next name
			}
		}
		throw new NoSuchMethodException(names[0]);
	}

	private Playlist managerPlaylist() throws Exception {
		return (Playlist) callStatic(new String[] {"getCurrentPlaylist", "getPlaylist"},
				new Class<?>[0]);
	}

	private void setManagerPlaylist(Playlist playlist) throws Exception {
		callStatic(new String[] {"setCurrentPlaylist", "setPlaylist"},
				new Class<?>[] {Playlist.class}, playlist);
	}

	private PlaylistStatus status() throws Exception {
		// getDeclaredMethod matches exact parameter types, so the type must be ContextWrapper even
		// though an Application is passed.
		return (PlaylistStatus) callStatic(new String[] {"readStatus"},
				new Class<?>[] {ContextWrapper.class}, context);
	}

	private ServiceController<? extends Service> start(ServiceController<? extends Service> controller,
			Intent intent) {
		return controller.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * The receiver is registered before the start, so no answer is missed. Every action given is
	 * collected, but only the first is awaited, so at least one is needed.
	 */
	private Intent send(String action, Intent intent, String... answers) {
		Broadcasts broadcasts = new Broadcasts(context, answers);
		intent.setAction(prefix + "action." + action);
		start(Robolectric.buildService(managerClass).create(), intent);
		return broadcasts.await(answers[0]);
	}

	/**
	 * maxAge is in milliseconds. await(null) returns whichever of the two answers comes first.
	 */
	private Intent load(long maxAge) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		Broadcasts broadcasts = new Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED",
				prefix + "broadcast.PLAYLIST_NOT_LOADED");
		intent.setAction(prefix + "action.LOAD");
		start(Robolectric.buildService(managerClass).create(), intent);
		return broadcasts.await(null);
	}

	private Playlist savedPlaylist() throws Exception {
		// Two tracks, an asset and a stream, written to FILENAME and returned so tests can compare
		// what the manager loads.
		Playlist playlist = new PlaylistExpander("id-" + number, "Audio" + number + "/playlist")
				.addTracks(new String[] {"a.wav", "http://127.0.0.1:8765/b.wav"},
						new String[] {"A", "B"}, new String[] {"first", "second"},
						new String[] {"asset", "stream"})
				.build();
		new PlaylistFile(playlist).save(context, FILENAME);
		return playlist;
	}

	@Test
	public void loadFreshFileGivesItsTracks() throws Exception {
		// Throws NameNotFoundException unless the manager is declared as a service, so this test
		// also checks the manifest entry.
		context.getPackageManager().getServiceInfo(new ComponentName(context, managerClass), 0);
		Playlist saved = savedPlaylist();
		// 86400000 ms is one day, so the file just written is well within age.
		Intent answer = load(86400000L);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answer.getAction());
		assertEquals(PlaylistStatus.FRESH, status());
		assertTrue(saved.sameAs(managerPlaylist()));
	}

	@Test
	public void loadStaleMissingAndCorruptFilesAreNotLoaded() throws Exception {
		savedPlaylist();
		// After 5 ms the file is older than the 1 ms maximum, so STALE is expected.
		Thread.sleep(5);
		Intent answer = load(1L);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));

		context.deleteFile(FILENAME);
		answer = load(86400000L);
		assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

		// Truncated JSON with an unclosed array. The expected status is ERROR_LOADING, not STALE,
		// even though the maximum age is 0.
		FileOutputStream out = context.openFileOutput(FILENAME, ContextWrapper.MODE_PRIVATE);
		out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
		out.close();
		answer = load(0L);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandWithScreenArraysSavesTheExpandedPlaylist() throws Exception {
		String screen = "Audio71656";
		// An empty playlist named after the screen is set as the manager's current one, so the
		// expansion has something to fill.
		Playlist empty = new PlaylistExpander(context).setName(screen + "/playlist").build();
		setManagerPlaylist(empty);

		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILES_RES_ID", res(screen + "_track_files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", res(screen + "_track_titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(screen + "_track_descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(screen + "_track_types"));
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Registered before the request, since the save answer follows the expanded answer.
		Broadcasts saved = new Broadcasts(context, prefix + "broadcast.PLAYLIST_SAVED");
		Intent answer = send("EXPAND", intent, prefix + "broadcast.PLAYLIST_EXPANDED");
		// The expanded answer carries the id of the playlist that was set, not a new one.
		assertEquals(empty.getId(), answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
		saved.await(prefix + "broadcast.PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());

		Playlist expanded = managerPlaylist();
		String[] files = context.getResources().getStringArray(res(screen + "_track_files"));
		assertEquals(files.length, expanded.getTracks().size());
		PlaylistFile file = new PlaylistFile();
		file.load(context, FILENAME);
		// The saved file must hold the same playlist as the manager's expanded one.
		assertTrue(expanded.sameAs(file.readPlaylist(context)));
	}

	private int res(String name) {
		// Looks the array up by name and returns 0 when no such array exists.
		return context.getResources().getIdentifier(name, "array", context.getPackageName());
	}

	@Test
	public void saveWithoutPlaylistIsAnError() throws Exception {
		setManagerPlaylist(null);
		Intent intent = new Intent();
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		Intent answer = send("SAVE", intent, prefix + "broadcast.ERROR");
		assertEquals("ERROR_SAVING", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandWithoutResourceIdsIsAnError() throws Exception {
		setManagerPlaylist(new PlaylistExpander(context).setName("Audio71656/playlist").build());
		// An intent with no resource id extras; the failure shows in both the broadcast and the
		// saved status.
		Intent answer = send("EXPAND", new Intent(), prefix + "broadcast.ERROR");
		assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelEndsTheNextLoadAndExpandOnceEachAsCancelled() throws Exception {
		setManagerPlaylist(savedPlaylist());
		// One controller, so all four intents reach the same instance in the order sent.
		ServiceController<? extends Service> controller =
				Robolectric.buildService(managerClass).create();
		Broadcasts broadcasts = new Broadcasts(context, prefix + "broadcast.ERROR",
				prefix + "broadcast.PLAYLIST_SAVED");
		start(controller, new Intent(prefix + "action.CANCEL"));
		Intent intent = new Intent(prefix + "action.LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		start(controller, intent);
		// This EXPAND carries no resource ids, yet it is expected to end as CANCELLED_EXPANDING
		// rather than ERROR_EXPANDING.
		start(controller, new Intent(prefix + "action.EXPAND"));
		// The save runs after the expansion has ended, whatever it sent.
		start(controller, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
		broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
		List<String> errors = new ArrayList<String>();
		for (Intent answer : broadcasts.received) {
			if ((prefix + "broadcast.ERROR").equals(answer.getAction())) {
				errors.add(answer.getStringExtra(EXTRA + "STATUS"));
			}
		}
		// Exactly two errors, in request order: one CANCEL covers the next LOAD and the next
		// EXPAND once each, and SAVE still succeeds.
		assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
	}
}
