/*
 * Robolectric tests that drive the Audio71656 activity the way a user would, using list taps,
 * control-bar buttons, options and context menu items, and dialogs, then check the bound audio and
 * cache services, toasts, started intents and views. Before each test, setUp starts the media
 * server for the host's application, marks external storage as mounted and builds the activity;
 * tearDown stops the server. After an action, each test calls host.step or host.until before
 * checking its effect, so the activity's queued work has run first.
 */
package com.sytadex.warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytadex.warch.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The Audio71656 screen's jobs, run as a user does, with Host playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71656Test {
	private Host host;
	private StreamServer server;
	private ActivityController<Audio71656> controller;
	private Audio71656 activity;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = Media.start(host.app);
		// The storage state is set before start() so the activity already sees mounted storage
		// when it is created; one ringtone check later switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs the activity through its setup lifecycle, then waits until both services are bound and
	 * the list has an adapter. Tests that restart the screen call it again, which replaces both
	 * controller and activity.
	 */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(Audio71656.class).setup();
		activity = controller.get();
		host.until(() -> activity.audioService != null && activity.cacheService != null
				&& list().getAdapter() != null);
	}

	private ListView list() {
		return activity.getListView();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends a context menu selection straight to the activity. The group id picks the action and
	 * the item id is the row it acts on; for example, contextItem(4, 2) shares row 2.
	 */
	private void contextItem(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/**
	 * The step after the click lets the activity handle what the click queued before the caller
	 * checks anything.
	 */
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.step();
	}

	/**
	 * Waits until the service is playing and the screen's playlist cursor is on the given row, so
	 * both the service and the local playlist agree.
	 */
	private void playing(int index) throws Exception {
		host.until(() -> activity.audioService.getState() == PlayerState.Playing
				&& activity.playlist.getCurrentTrack() == index);
	}

	@Test
	public void opensWithRowsControlsAndBackground() {
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("Morning Bell", ((AudioItem) list().getAdapter().getItem(0)).getTitle());
		assertTrue(shows(R.id.play));
		assertFalse(shows(R.id.pause));
		assertEquals("0:00", text(R.id.time_total));
		assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
		// The screen's playlist is the same one the service holds, so the control-bar buttons act
		// on the service rather than only on the local cursor.
		assertTrue(activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		shadowOf(list()).performItemClick(1);
		playing(1);
		// One more step after playback starts lets the screen update its buttons, title and total
		// time before they are checked.
		host.step();
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals(activity.audioService.getNowPlayingText(), text(R.id.track_title));
		assertTrue(text(R.id.track_title).contains("Evening Chime"));
		// Row 1 lasts two seconds, so once it plays the total time reads 0:02 instead of 0:00.
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(activity.seekBar.isEnabled());
	}

	@Test
	public void anotherRowTappedWhilePausedStartsFromItsBeginning() throws Exception {
		shadowOf(list()).performItemClick(0);
		playing(0);
		// Moves 1.5 s into row 0 before pausing; the final check shows that tapping row 1 does not
		// carry that position over.
		activity.audioService.seekTo(1500);
		click(R.id.pause);
		host.until(() -> activity.audioService.getState() == PlayerState.Paused);
		shadowOf(list()).performItemClick(1);
		playing(1);
		assertEquals("Evening Chime", activity.audioService.getCurrentItem().getTitle());
		assertTrue(activity.audioService.getCurrentPosition() < 1500);
	}

	@Test
	public void controlBarDrivesTheServiceOnThisPlaylist() throws Exception {
		click(R.id.play);
		playing(0);
		click(R.id.next);
		playing(1);
		click(R.id.prev);
		playing(0);
		click(R.id.pause);
		host.until(() -> activity.audioService.getState() == PlayerState.Paused);
		assertTrue(shows(R.id.play));
		click(R.id.play);
		playing(0);
		// Calls the seek bar listener as a user drag would (fromUser true); the service then
		// reports exactly 1500 ms.
		shadowOf(activity.seekBar).getOnSeekBarChangeListener().onProgressChanged(activity.seekBar, 1500, true);
		host.step();
		assertEquals(1500, activity.audioService.getCurrentPosition());
		click(R.id.stop);
		host.until(() -> activity.audioService.getState() == PlayerState.Stopped);
		assertTrue(shows(R.id.play));
	}

	@Test
	public void controlBarMovesTheLocalCursorWhenTheServiceIsElsewhere() throws Exception {
		// Once the service holds another playlist, this screen's playlist no longer matches it, so
		// next and prev leave the service stopped and the local cursor ends on row 0.
		activity.audioService.setPlaylist(new PlaylistExpander("other", "other/list").build());
		click(R.id.next);
		assertEquals(0, activity.playlist.getCurrentTrack());
		click(R.id.next);
		click(R.id.prev);
		assertEquals(0, activity.playlist.getCurrentTrack());
		assertEquals(PlayerState.Stopped, activity.audioService.getState());

		// With no playlist at all, the button does nothing but show a toast.
		activity.playlist = null;
		click(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shuffleAndRepeatCycleAndSurviveARestart() throws Exception {
		// Each tap on the repeat box moves one step through off, current song and all songs. The
		// tap after the restart brings it back to off, so the cycle has three modes.
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(ShuffleMode.SHUFFLE, activity.audioService.getShuffleMode());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ALL_TRACKS, activity.audioService.getRepeatMode());
		int repeatIcon = shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat))
				.getDrawable()).getCreatedFromResId();
		assertEquals(R.drawable.ic_indicator_repeat_all, repeatIcon);

		// Tears down the whole activity and builds a new one; the new instance must read back the
		// shuffle and repeat modes and show the matching icons.
		controller.pause().stop().destroy();
		start();
		assertEquals(ShuffleMode.SHUFFLE, activity.getShuffleMode());
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) activity
				.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsItemsWork() throws Exception {
		shadowOf(list()).performItemClick(0);
		playing(0);
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		host.until(() -> activity.audioService.getState() == PlayerState.Stopped);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
		assertEquals(RepeatMode.ONE_TRACK, activity.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(ShuffleMode.SHUFFLE, activity.playlist.getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(ShuffleMode.SEQUENTIAL, activity.getShuffleMode());

		// After stop there is no current track, so this item only shows a toast.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

		// A fixed playlist has no refresh item; the manager's expansion still answers it.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// Waits until the playlist manager reports SAVED before checking that the row count is
		// still four.
		host.until(() -> Audio71656_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
		assertEquals(4, list().getAdapter().getCount());
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		// Group 4 is share: the intent is plain text made from "Listening to " and the row title.
		contextItem(4, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));
		// Row 2 is a stream, so its share text has Media.STREAM appended after the title.
		contextItem(4, 2);
		assertEquals("Listening to Harbour Waves " + Media.STREAM,
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneItemsSetSoundsAndRefuseLiveStreams() throws Exception {
		// The receiver is registered before the request so the RINGTONE_SET broadcast cannot be
		// missed.
		Broadcasts broadcasts = new Broadcasts(activity, "com.sytadex.warch.SetRingtoneService.RINGTONE_SET");
		contextItem(2, 0);
		// peek leaves the intent queued so it can still be run later; the request carries the
		// screen's folder name Audio71656.
		Intent request = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals("Audio71656", request.getStringExtra("com.sytadex.warch.SetRingtoneService.AUDIO_FOLDER"));
		host.step();
		broadcasts.await("com.sytadex.warch.SetRingtoneService.RINGTONE_SET");

		// Group 3 on row 3, the live stream, is refused with a toast. Group 2 is the notification
		// sound, which needs external storage.
		contextItem(3, 3);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(2, 0);
		assertEquals("No external storage to set the notification sound",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stateSurvivesARecreation() throws Exception {
		// Sets a field and the status text directly, then recreates the activity to show both come
		// back along with the four list rows.
		activity.trackInfoTitle = "Kept title";
		activity.setTrackTitle("Kept status");
		controller.recreate();
		activity = controller.get();
		host.until(() -> activity.audioService != null);
		assertEquals("Kept title", activity.trackInfoTitle);
		assertEquals("Kept status", text(R.id.track_title));
		assertEquals(4, list().getAdapter().getCount());
	}

	@Test
	public void playingRowStaysMarkedAfterARotation() throws Exception {
		shadowOf(list()).performItemClick(1);
		playing(1);
		controller.recreate();
		activity = controller.get();
		// The recreated list needs at least two child views before row 1's state marker can be
		// read.
		host.until(() -> activity.audioService != null && list().getChildCount() > 1);
		assertEquals(1, activity.playlist.getCurrentTrack());
		assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.row_state).getVisibility());
		// Next moving from row 1 to row 2 shows that the playlist position survived the rotation.
		click(R.id.next);
		playing(2);
	}

	/**
	 * Opens track info for a row (group 6). A ProgressDialog shows first; the helper waits until a
	 * showing dialog replaces it, checks the pending item was cleared, and returns the view
	 * holding the fields.
	 */
	private View infoDialog(int index) throws Exception {
		contextItem(6, index);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		assertNull(activity.trackInfoItem);
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private void close() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		host.step();
		// Pressing the positive button must also clear the activity's showing flag.
		assertFalse(activity.showingTrackInfo);
	}

	/**
	 * A field that is not visible counts as null, so assertNull below means the field is hidden.
	 */
	private static String field(View info, int id) {
		TextView view = (TextView) info.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfAnAssetAStreamAndALiveStream() throws Exception {
		View info = infoDialog(0);
		assertEquals("Morning Bell", field(info, R.id.title_text));
		assertEquals("Warch Sounds", field(info, R.id.artist_text));
		assertEquals("2026", field(info, R.id.year_text));
		// The asset has no shoutcast data, so both that field and its heading stay hidden.
		assertNull(field(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		close();

		info = infoDialog(2);
		assertEquals("Harbour Waves", field(info, R.id.title_text));
		assertEquals("Recorded at the old harbour", field(info, R.id.description_text));
		assertNull(field(info, R.id.artist_text));
		close();

		info = infoDialog(3);
		assertEquals("Warch Radio", field(info, R.id.title_text));
		assertEquals("Warch Band - Night Song", field(info, R.id.shoutcast_text));
		assertNull(field(info, R.id.year_text));
	}

	@Test
	public void trackInfoErrorsAndCancel() throws Exception {
		// The metadata retriever throws for row 0's asset, so opening its info ends in an error
		// toast and no dialog with id 3 is left.
		ShadowMediaMetadataRetriever.addException(Media.asset(activity, "Audio71656/morning_bell.wav"),
				new IllegalArgumentException("unreadable"));
		contextItem(6, 0);
		host.until(() -> "Unable to get the track info of Morning Bell".equals(
				ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getDialogById(3));

		// The user cancels while the task still waits for its thread.
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Background tasks are collected in waiting instead of run, so the cancel below happens
		// while the expand task is still queued.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		contextItem(6, 1);
		assertNotNull(activity.expandTask);
		ShadowDialog.getLatestDialog().cancel();
		host.step();
		// The held tasks run only after the cancel; after the next step the task, the pending item
		// and the showing flag must all be cleared.
		for (Runnable task : waiting) {
			task.run();
		}
		host.step();
		assertNull(activity.expandTask);
		assertNull(activity.trackInfoItem);
		assertFalse(activity.showingTrackInfo);
		// The latest dialog is still the cancelled ProgressDialog, because no info dialog replaced
		// it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// No longer a managed dialog, so a rotation does not prepare it again.
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void cacheItemsDownloadPlayResetAndClear() throws Exception {
		// Group 11 downloads row 2's stream into the cache and then plays it, so the test waits
		// for DOWNLOADED and then for playback of row 2.
		contextItem(11, 2);
		host.until(() -> activity.isCached(Media.STREAM)
				&& activity.cacheService.getStatus(Media.STREAM) == CacheStatus.DOWNLOADED);
		playing(2);
		final String path = activity.cacheService.getFilePath(Media.STREAM);

		// Group 19 deletes the cached file, after which the activity no longer counts the stream
		// as cached.
		contextItem(19, 2);
		host.until(() -> !new File(path).exists());
		assertFalse(activity.isCached(Media.STREAM));

		// Not bound: the request goes to the service by intent.
		AudioCacheService cacheService = activity.cacheService;
		activity.cacheService = null;
		// Group 12 downloads without playing; with the binding cleared, only the file reappearing
		// shows the intent path worked.
		contextItem(12, 2);
		host.until(() -> new File(path).exists());

		activity.cacheService = cacheService;
		cacheService.setProgress(Media.STREAM, 1200);
		// Group 18 resets the item's progress, here from 1200 back to 0.
		contextItem(18, 2);
		assertEquals(0, cacheService.getItem(Media.STREAM).progress);
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// The host sends the first part of the file, then waits until the user has cancelled.
		server.stop();
		final CountDownLatch cancelled = new CountDownLatch(1);
		// The download of row 2 is expected to reach this listener on loopback port 8765, with a
		// backlog of one, after the usual server is stopped.
		final ServerSocket slowHost = new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread(() -> {
			try (Socket socket = slowHost.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads request lines until the blank line that ends the headers; a closed stream
				// makes readLine return null, and the resulting exception is caught below.
				while (request.readLine().length() > 0) {
					// skip the request's headers
				}
				OutputStream out = socket.getOutputStream();
				// Promises 65536 bytes but sends only 8192, so the download stays in DOWNLOADING
				// until the latch is released.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n"
						+ "Content-Length: 65536\r\n\r\n").getBytes("US-ASCII"));
				out.write(new byte[8192]);
				out.flush();
				// Writes again only after the cancel; if the client has already closed, the write
				// throws and the catch ends the thread.
				cancelled.await();
				out.write(new byte[8192]);
			}
			catch (Exception e) {
				// the client has gone
			}
		});
		answer.start();
		try {
			contextItem(12, 2);
			host.until(() -> activity.cacheService.getStatus(Media.STREAM) == CacheStatus.DOWNLOADING);
			// Group 13 cancels the download; releasing the latch afterwards lets the connection
			// move on so the status can reach CANCELLED.
			contextItem(13, 2);
			host.step();
			cancelled.countDown();
			host.until(() -> activity.cacheService.getStatus(Media.STREAM) == CacheStatus.CANCELLED);
			assertFalse(activity.isCached(Media.STREAM));
		}
		finally {
			// Closing the listener unblocks accept if no request arrived, and the join waits at
			// most five seconds so the test cannot hang.
			slowHost.close();
			answer.join(5000);
		}
	}
}
