/*
 * Robolectric tests for AudioCacheService that send it start intents and then run every service it
 * asks the context to start, as Android would. A StreamServer on a free port serves a 20000-byte
 * WAV with an icy-name header and an HTML page. Each test waits for the service's broadcasts
 * through Broadcasts, then checks cache status, file contents, broadcast order, and saving,
 * loading and switching cache files.
 */
package com.sytadex.warch;

import static com.sytadex.warch.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sytadex.warch.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService by the intents a screen sends, the test playing the host's part for
 * the services it starts, against the stand-in file server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Filled with i % 251, so the bytes repeat every 251 positions (byte 251 is 0, byte 252 is 1);
	 * a chunk written at the wrong offset fails the array comparison.
	 */
	private static final byte[] TONE = new byte[20000];
	private Application context;
	private StreamServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	static {
		for (int i = 0; i < TONE.length; i++) {
			TONE[i] = (byte) (i % 251);
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new StreamServer(0);
		server.addFile("/audio/tone.wav", "audio/wav", TONE, "icy-name", "Tone");
		server.addFile("/about.html", "text/html", "<html></html>".getBytes("UTF-8"));
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every command carries EXTRA_AUTOPLAY set to true, which the DOWNLOADED broadcast is checked
	 * to return; startCommand uses flags 0 and start id 1.
	 */
	private void send(ServiceController<AudioCacheService> to, String action, String extra, String value) {
		Intent intent = new Intent(action, null, context, AudioCacheService.class);
		intent.putExtra(extra, value);
		intent.putExtra(EXTRA_AUTOPLAY, true);
		to.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * Registers for the answer before sending, runs whatever the command started, then waits for
	 * that answer and returns its intent.
	 */
	private Intent download(String uri, String answer) throws Exception {
		Broadcasts broadcasts = new Broadcasts(context, answer);
		send(controller, ACTION_DOWNLOAD_FILE, EXTRA_FROM_URI, uri);
		runStartedServices();
		return broadcasts.await(answer);
	}

	// Android would start these; here each started service is run as Android runs it.
	private void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(context).getNextStartedService()) != null) {
			// Maps the component name to its Service subclass and builds it with the intent. The
			// loop runs until nothing is queued, so services started by these services also run.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	@Test
	public void downloadFetchesTheFileOnceThenFindsItInCache() throws Exception {
		String uri = server.url("/audio/tone.wav");
		Broadcasts broadcasts = new Broadcasts(context, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_STATUS_CHANGE);
		Intent downloaded = download(uri, BROADCAST_DOWNLOADED);
		broadcasts.await(BROADCAST_DOWNLOADED);
		List<String> order = new ArrayList<String>();
		for (Intent intent : broadcasts.received) {
			// Status-change broadcasts are turned into their status names, so queueing, status and
			// completion can be checked as one ordered list.
			order.add(BROADCAST_STATUS_CHANGE.equals(intent.getAction()) ? intent.getStringExtra(EXTRA_STATUS) : intent.getAction());
		}
		assertEquals(List.of("QUEUED", "DOWNLOADING", BROADCAST_DOWNLOADING, "DOWNLOADED", BROADCAST_DOWNLOADED), order);
		assertTrue(downloaded.getBooleanExtra(EXTRA_AUTOPLAY, false));
		assertArrayEquals(TONE, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));

		// A second download of the same URI answers ALREADY_IN_CACHE with the same path, and no
		// new service is started.
		assertEquals(service.getFilePath(uri), download(uri, ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void missingFileAndHtmlPageEndInError() throws Exception {
		// A missing path and an HTML page both end in ERROR and leave no file behind.
		for (String uri : new String[] {server.url("/audio/none.wav"), server.url("/about.html")}) {
			download(uri, BROADCAST_FILE_ERROR);
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void offlineDownloadStartsNothing() throws Exception {
		// With no active network, the download command starts no service and the status stays
		// NONE.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String uri = server.url("/audio/tone.wav");
		send(controller, ACTION_DOWNLOAD_FILE, EXTRA_FROM_URI, uri);
		assertNull(shadowOf(context).getNextStartedService());
		assertEquals(CacheStatus.NONE, service.getStatus(uri));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = server.url("/audio/tone.wav");
		download(uri, BROADCAST_DOWNLOADED);
		Broadcasts broadcasts = new Broadcasts(context, BROADCAST_DELETED);
		send(controller, ACTION_DELETE_FILE, EXTRA_FROM_URI, uri);
		assertEquals(uri, broadcasts.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
		assertFalse(new File(service.getFilePath(uri)).exists());
		// After a delete the item stays known but returns to READY with downloaded false.
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertFalse(service.getItem(uri).downloaded);
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {
		String uri = server.url("/audio/tone.wav");
		download(uri, BROADCAST_DOWNLOADED);
		Broadcasts broadcasts = new Broadcasts(context, BROADCAST_CACHE_SAVED, BROADCAST_CACHE_LOADED, BROADCAST_STATUS_CHANGE);
		send(controller, ACTION_SAVE_CACHE, EXTRA_FILENAME, "test_cache.dat");
		runStartedServices();
		broadcasts.await(BROADCAST_CACHE_SAVED);

		// A new service loading the same file name must report the same path and DOWNLOADED status
		// as the one that saved it.
		ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
		send(fresh, ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat");
		runStartedServices();
		assertEquals("test_cache.dat", broadcasts.await(BROADCAST_CACHE_LOADED).getStringExtra(EXTRA_FILENAME));
		assertEquals(service.getFilePath(uri), fresh.get().getFilePath(uri));
		assertEquals(CacheStatus.DOWNLOADED, fresh.get().getStatus(uri));
		assertTrue(fresh.get().getItem(uri).downloaded);
		// Clearing earlier broadcasts makes the await see only the one caused by setStatus.
		broadcasts.received.clear();
		fresh.get().setStatus(uri, CacheStatus.READY);
		assertEquals("READY", broadcasts.await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void switchCacheSavesTheLoadedCacheBeforeLoadingTheOther() throws Exception {
		Broadcasts broadcasts = new Broadcasts(context, BROADCAST_CACHE_SAVED, BROADCAST_CACHE_LOADED);
		service.switchCache("first.dat");
		runStartedServices();
		broadcasts.await(BROADCAST_CACHE_LOADED);
		service.setProgress("key", 42);
		broadcasts.received.clear();

		// Switching to second.dat must first save first.dat and only then load second.dat. The
		// first run produces the save, the second the load, and exactly these two broadcasts
		// arrive.
		service.switchCache("second.dat");
		runStartedServices();
		assertEquals("first.dat", broadcasts.await(BROADCAST_CACHE_SAVED).getStringExtra(EXTRA_FILENAME));
		runStartedServices();
		assertEquals("second.dat", broadcasts.await(BROADCAST_CACHE_LOADED).getStringExtra(EXTRA_FILENAME));
		assertEquals(2, broadcasts.received.size());
		// The key set under first.dat is absent from the loaded second cache, while first.dat
		// itself was written to the files directory.
		assertFalse(service.hasFile("key"));
		assertTrue(new File(context.getFilesDir(), "first.dat").exists());
	}
}
