/*
 * Drives a real Audio69262 activity under Robolectric and checks what the user sees and what the
 * service does. Each test has external storage mounted and a stream server started, and starts
 * from a fully opened screen with five rows listed and the AudioService bound. Background work is
 * waited for through host.until with a condition on visible state or broadcasts. The playlist
 * manager's broadcasts are read back by their action suffix to check the order of load, expand and
 * save. Tests that must hold a task back swap in a PausedExecutorService.
 */
package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.sytadex.warch.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Audio69262 screen as its user meets it: its playlist is expanded from the user's files on
 * first start, and each job runs through the screen with the services hosted by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio69262Test {
	/**
	 * Prefix of the playlist manager's broadcast actions; managerBroadcasts cuts it off, so tests
	 * compare short names such as "PLAYLIST_SAVED".
	 */
	private static final String MANAGER = "com.sytadex.warch.Audio69262.PlaylistManager.broadcast.";

	private Host host;
	private StreamServer server;
	private ActivityController<Audio69262> controller;
	private Audio69262 activity;

	@Before
	public void setUp() throws Exception {
		// A fresh host for each test; its app collects the broadcasts and started services that
		// the tests read back.
		host = new Host();
		// Set before the activity is built, because the first start expands the playlist from the
		// user's files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = Media.start(host.app);
		// setup() takes the activity through create, start, resume and visible before open waits
		// on it.
		open(Robolectric.buildActivity(Audio69262.class).setup());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Shared by setUp and by the tests that rebuild or recreate the screen, so each check starts
	 * from the same loaded state.
	 */
	private void open(ActivityController<Audio69262> opened) throws Exception {
		controller = opened;
		activity = opened.get();
		// Five rows plus the bound service make up the loaded state; tests index into these rows,
		// with the user's recording at row 4.
		host.until(() -> list().getAdapter() != null && list().getAdapter().getCount() == 5
				&& activity.audioService != null);
	}

	private ListView list() {
		return activity.getListView();
	}

	private AudioService service() {
		return host.service(AudioService.class.getName());
	}

	private boolean shown(int id) {
		// Only VISIBLE counts; GONE and INVISIBLE both read as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Gives the drawable resource the image was created from, so tests can compare it with
		// R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void contextItem(int group, int position) {
		// The item id carries the row position and the group id the action; e.g. contextItem(6, 0)
		// asks for row 0's track info.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	// The options menu as the window built it, through ActionBarSherlock's wrapper of it.
	private android.view.Menu menu() {
		Object sherlock = ReflectionHelpers.callInstanceMethod(activity, "getSherlock");
		return ((MenuWrapper) ReflectionHelpers.getField(sherlock, "mMenu")).unwrap();
	}

	private boolean option(int id) {
		// Goes through onMenuItemSelected as a tap in the options panel does, and returns whether
		// the screen handled the item.
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
	}

	private List<String> managerBroadcasts() {
		List<String> actions = new ArrayList<String>();
		// Keeps the order in which the broadcasts were sent and skips actions without the manager
		// prefix.
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(MANAGER)) {
				actions.add(intent.getAction().substring(MANAGER.length()));
			}
		}
		return actions;
	}

	@Test
	public void opensWithUserFilesThenReloadsSavedPlaylistOnRestart() throws Exception {
		assertEquals("my_recording", ((AudioItem) list().getAdapter().getItem(4)).getTitle());
		assertEquals("Forest Birds", ((AudioItem) list().getAdapter().getItem(0)).getTitle());
		// No saved playlist exists on first start, so the manager reports NOT_LOADED, expands the
		// user's files and then saves.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				managerBroadcasts());
		assertTrue(shown(R.id.play));
		assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
		assertEquals("Warch", activity.getSupportActionBar().getTitle());
		assertNotNull(menu().findItem(R.id.refresh));

		// Cleared so that only the broadcasts of the stop and restart below are counted.
		shadowOf(host.app).clearBroadcastIntents();
		controller.stop();
		// Stopping the screen saves its playlist; waiting for that save makes sure a file exists
		// for the restart to load.
		host.until(() -> managerBroadcasts().contains("PLAYLIST_SAVED"));
		controller.restart();
		host.until(() -> managerBroadcasts().size() == 3);
		// The restart loads the saved file instead of expanding again, then saves once more.
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals("my_recording", ((AudioItem) list().getAdapter().getItem(4)).getTitle());
	}

	@Test
	public void tappingRowPlaysIt() throws Exception {
		shadowOf(list()).performItemClick(1);
		host.until(() -> shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Rain Drops", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(PlayerState.Playing, service().getState());
		assertEquals(1, service().getPlaylist().getCurrentTrack());
		assertTrue(activity.seekBar.isEnabled());
		// TimeFormat drops the milliseconds, so any duration from 2000 to 2999 ms shows as "0:02".
		assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void controlBarMovesLocalCursorOrDrivesService() throws Exception {
		// The service plays another screen's playlist: prev and next only move this one's cursor.
		Playlist other = new PlaylistExpander(host.app).setName("Audio71656/playlist")
				.setTracks(host.app, R.array.Audio71656_track_files, R.array.Audio71656_track_titles,
						R.array.Audio71656_track_descriptions, R.array.Audio71656_track_types)
				.build();
		service().setPlaylist(other);
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		// From no current track (-1), two presses of next reach row 1, and prev goes back to row
		// 0.
		assertEquals(1, activity.playlist.getCurrentTrack());
		activity.findViewById(R.id.prev).performClick();
		assertEquals(0, activity.playlist.getCurrentTrack());
		assertEquals(-1, other.getCurrentTrack());

		// Play hands this playlist to the service at its cursor, row 0.
		activity.findViewById(R.id.play).performClick();
		host.until(() -> service().getState() == PlayerState.Playing);
		assertEquals(0, service().getPlaylist().getCurrentTrack());
		activity.findViewById(R.id.next).performClick();
		host.until(() -> service().getPlaylist().getCurrentTrack() == 1 && shown(R.id.pause));
		activity.findViewById(R.id.pause).performClick();
		host.until(() -> service().getState() == PlayerState.Paused && shown(R.id.play));
		activity.findViewById(R.id.play).performClick();
		host.until(() -> service().getState() == PlayerState.Playing);
		activity.findViewById(R.id.prev).performClick();
		host.until(() -> service().getPlaylist().getCurrentTrack() == 0
				&& service().getState() == PlayerState.Playing);
		// Acts as a user drag to 1500 ms: the label changes at once to "0:01" (1500 / 1000 = 1),
		// and the service reaches the position after a step.
		shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 1500, true);
		assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
		host.step();
		assertTrue(service().getCurrentPosition() >= 1500);
		activity.findViewById(R.id.stop).performClick();
		host.step();
		host.until(() -> service().getState() == PlayerState.Stopped && shown(R.id.play));
	}

	@Test
	public void playStartsThisPlaylistAtItsStartWhileAnotherScreenPlays() throws Exception {
		Audio71656 other = Robolectric.buildActivity(Audio71656.class).setup().get();
		host.until(() -> other.getListAdapter() != null && other.audioService != null);
		shadowOf(other.getListView()).performItemClick(1);
		host.until(() -> service().getState() == PlayerState.Playing);
		// The other screen plays its row 1, moved on to 1500 ms.
		service().seekTo(1500);
		host.step();
		// next only moves this screen's cursor from -1 to row 0; play then starts this playlist
		// there.
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.play).performClick();
		host.until(() -> service().getState() == PlayerState.Playing
				&& "Forest Birds".equals(service().getNowPlayingText()));
		// A position under 1500 ms shows a fresh start, not a carry-over of the other screen's
		// seek.
		assertTrue(service().getCurrentPosition() < 1500);

		// Play on a screen whose rows are still loading leaves the service its playlist.
		Playlist playing = service().getPlaylist();
		// Built without waiting: the service is already bound while the playlist is still null.
		Audio69262 loading = Robolectric.buildActivity(Audio69262.class).setup().get();
		assertNull(loading.playlist);
		assertNotNull(loading.audioService);
		loading.findViewById(R.id.play).performClick();
		assertSame(playing, service().getPlaylist());
	}

	@Test
	public void shuffleAndRepeatBoxesCycleAndSurviveRestart() throws Exception {
		activity.findViewById(R.id.indicator_shuffle_box).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		// The repeat box steps from off to current song to all songs, and back to off after the
		// restart below.
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		shadowOf(host.app).clearBroadcastIntents();
		// Refresh expands the playlist anew while shuffle is on.
		option(R.id.refresh);
		host.until(() -> managerBroadcasts().contains("PLAYLIST_EXPANDED"));
		// The expanded playlist gets a play order of its own.
		assertEquals(activity.playlist.getTracks().size(), activity.playlist.order.length);

		// The screen is destroyed and a new one opened, so both indicators have to come back from
		// state kept outside the activity.
		controller.pause().stop().destroy();
		open(Robolectric.buildActivity(Audio69262.class).setup());
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
		assertEquals(ShuffleMode.SHUFFLE, activity.playlist.getShuffleMode());
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_shuffle_box).performClick();
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
	}

	private AlertDialog trackInfo(int position) throws Exception {
		// Group 6 first shows the progress dialog; the fetched info then replaces it with the info
		// dialog, which is returned.
		contextItem(6, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsFetchedFieldsAndHidesEmptyOnes() throws Exception {
		AlertDialog dialog = trackInfo(0);
		// The root view lets the lookups reach every field of the dialog's layout.
		View view = dialog.findViewById(R.id.scrollview).getRootView();
		assertEquals("Forest Birds", text(view, R.id.title_text));
		assertEquals("Nature", text(view, R.id.artist_text));
		assertEquals("Birds singing in the forest.", text(view, R.id.description_text));
		assertEquals(View.VISIBLE, view.findViewById(R.id.artist_heading).getVisibility());
		// Each empty field is hidden with its heading, and the album also with its line; this
		// asset has no album, year or shoutcast value.
		for (int id : new int[] {R.id.album_heading, R.id.album_line, R.id.album_text,
				R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
			assertEquals(View.GONE, view.findViewById(id).getVisibility());
		}
		// A finished fetch leaves neither a pending item nor a task behind.
		assertNull(activity.pendingInfoItem);
		assertNull(activity.expandTask);
	}

	@Test
	public void trackInfoOfAUserFileAndAStream() throws Exception {
		// Row 4 is a user file read through its tags: "Waves" replaces the row's own title
		// "my_recording", and album and year appear.
		View view = trackInfo(4).findViewById(R.id.scrollview).getRootView();
		assertEquals("Waves", text(view, R.id.title_text));
		assertEquals("Warch Band", text(view, R.id.artist_text));
		assertEquals("Shore", text(view, R.id.album_text));
		assertEquals("2026", text(view, R.id.year_text));
		// Row 2 is asked for twice, with the first info dialog closed by its positive button, so
		// the checks below see a second fetch.
		trackInfo(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		view = trackInfo(2).findViewById(R.id.scrollview).getRootView();
		// For the stream, the title and the description come from the server's Icecast headers.
		assertEquals("Harbour Waves", text(view, R.id.title_text));
		assertEquals("Recorded at the old harbour", text(view, R.id.description_text));
	}

	@Test
	public void unreadableAssetShowsError() throws Exception {
		// The retriever throws for this asset's path, so the task ends without metadata and the
		// error path runs.
		ShadowMediaMetadataRetriever.addException(Media.asset(host.app, "Audio69262/rain_drops.wav"),
				new IllegalArgumentException("unreadable"));
		contextItem(6, 1);
		host.until(() -> "Unable to get the track info of Rain Drops".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog is removed, not only dismissed, and the pending item is cleared.
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(activity.pendingInfoItem);
	}

	@Test
	public void cancellingProgressDialogStopsTask() throws Exception {
		// The paused executor holds the task back until runAll, so the cancel lands before the
		// task runs.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		contextItem(6, 0);
		ExpandTask<?> task = activity.expandTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.step();
		// The task then gets its run, yet no info dialog may follow the cancel.
		executor.runAll();
		host.step();
		assertTrue(task.isCancelled());
		assertNull(activity.expandTask);
		assertNull(activity.pendingInfoItem);
		assertFalse(activity.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// No longer a managed dialog, so a rotation does not prepare it again.
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void ringtoneForAssetStartsSetRingtoneService() throws Exception {
		contextItem(1, 0);
		Intent intent = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals("Forest Birds", ((AudioItem) intent.getParcelableExtra(
				"com.sytadex.warch.SetRingtoneService.AUDIO_ITEM")).getTitle());
		assertEquals("Audio69262", intent.getStringExtra("com.sytadex.warch.SetRingtoneService.AUDIO_FOLDER"));
		// The default of 0 differs from TYPE_RINGTONE, so this check fails if the extra is
		// missing.
		assertEquals(RingtoneManager.TYPE_RINGTONE,
				intent.getIntExtra("com.sytadex.warch.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareSendsListeningToText() throws Exception {
		// Group 4 shares row 1; the share option below shares the screen's title instead.
		contextItem(4, 1);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Rain Drops", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(option(R.id.share));
		assertEquals("Listening to Warch",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsItemsWork() throws Exception {
		shadowOf(list()).performItemClick(4);
		host.until(() -> service().getState() == PlayerState.Playing);
		android.view.MenuItem refresh = menu().findItem(R.id.refresh);
		// An asset's bytes are written as a new user file, which the refresh below has to find.
		Files.write(new File(Environment.getExternalStorageDirectory(), "Music/Audio69262/bird_call.wav")
				.toPath(), Media.read(host.app, "Audio69262/forest_birds.wav"));
		shadowOf(host.app).clearBroadcastIntents();
		assertTrue(option(R.id.refresh));
		// The refresh item shows an action view while the refresh runs and loses it when done.
		assertNotNull(refresh.getActionView());
		host.until(() -> managerBroadcasts().contains("PLAYLIST_EXPANDED"));
		assertNull(refresh.getActionView());
		// The playing recording stays the current track where the new file moved it.
		assertEquals(5, activity.playlist.getCurrentTrack());
		// bird_call takes row 4, which pushes the recording from row 4 to row 5.
		assertEquals("bird_call", ((AudioItem) list().getAdapter().getItem(4)).getTitle());

		option(R.id.shuffle_mode_on);
		assertEquals(ShuffleMode.SHUFFLE, activity.getShuffleMode());
		assertTrue(option(R.id.repeat_mode_single));
		assertEquals(RepeatMode.ONE_TRACK, activity.getRepeatMode());
		assertTrue(option(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		shadowOf(list()).performItemClick(0);
		host.until(() -> service().getState() == PlayerState.Playing);
		assertTrue(option(R.id.stop));
		host.until(() -> service().getState() == PlayerState.Stopped);
	}

	@Test
	public void cachePlaysTheStreamOnceItIsInTheCache() throws Exception {
		// Group 12 caches row 2, the stream, without playing it; group 11 then plays it.
		contextItem(12, 2);
		host.until(() -> activity.isTrackCached(Media.STREAM));
		assertEquals(PlayerState.Stopped, service().getState());
		contextItem(11, 2);
		host.until(() -> service().getState() == PlayerState.Playing);
		assertEquals("Harbour Waves", service().getNowPlayingText());
	}

	@Test
	public void resetClearsStoredProgress() throws Exception {
		// Row 1's key gets a stored progress of 1500 ms, which group 18 resets to 0.
		String uri = activity.playlist.getItemKey(1);
		activity.cacheService.setProgress(uri, 1500);
		contextItem(18, 1);
		assertEquals(0, activity.cacheService.getItem(uri).progress);
	}

	@Test
	public void rotationWhileTrackInfoLoadsShowsTheInfo() throws Exception {
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The executor holds the task back while the screen is torn down and rebuilt.
		contextItem(6, 0);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The shown progress dialog is saved as Android saves it, which Robolectric's showDialog
		// leaves out.
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// Built from the saved state, with restoreInstanceState between start and resume, the
		// order Android uses.
		controller = Robolectric.buildActivity(Audio69262.class).create(state).start()
				.restoreInstanceState(state).resume().visible();
		activity = controller.get();
		// The held task only runs now, so its result has to reach the new screen.
		executor.runAll();
		host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		View view = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView();
		assertEquals("Forest Birds", text(view, R.id.title_text));
	}

	@Test
	public void recreationKeepsTrackInfoAndStatus() throws Exception {
		trackInfo(0);
		activity.setTrackTitle("Forest Birds");
		// recreate swaps in a new activity under the same controller, so open picks up the new
		// one.
		controller.recreate();
		open(controller);
		// The open info dialog, the fetched fields and the shown title all survive the recreation.
		assertTrue(activity.showingTrackInfo);
		assertEquals("Forest Birds", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("Forest Birds", activity.trackInfoTitle);
		assertEquals("Nature", activity.trackInfoArtist);
		assertEquals("Birds singing in the forest.", activity.trackInfoDescription);
	}
}
