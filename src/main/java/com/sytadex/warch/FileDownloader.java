/*
 * Runs one HTTP download per intent on the IntentService worker thread and reports each outcome as
 * a broadcast carrying the source URI and target path. onStartCommand runs on the main thread for
 * every intent, so it can raise the cancelled flag while onHandleIntent is still copying. The two
 * volatile fields are the state they share: downloadingUri names the transfer in progress and
 * cancelled stops its copy loop. Bytes go to a .part file that is renamed to the target only when
 * the copy finishes uncancelled.
 */
package com.sytadex.warch;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one intent at a time, and answers with
 * the FileDownloader broadcasts. The file is written beside its path and moved there once whole;
 * ACTION_CANCEL_DOWNLOAD for the URI being downloaded stops it and removes the partial file.
 */
public class FileDownloader extends IntentService {
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	// A cancel is seen here, before it would wait behind the download in progress.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && AudioCacheService.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// The or-assignment never clears a flag already raised; a cancel for a URI that is not
			// downloading changes nothing here, and onHandleIntent then drops the cancel intent
			// itself.
			cancelled |= uri != null && uri.equals(downloadingUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || AudioCacheService.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
		List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// The success answer is built first; the cancel and error branches replace it, and
		// whichever is left is sent once at the end.
		Intent answer = answer(AudioCacheService.FILE_DOWNLOADED, fromUri, toPath);
		answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// Writing to toPath plus ".part", e.g. a.mp3.part, means toPath never holds a half-written
		// file.
		File part = new File(toPath + ".part");
		downloadingUri = fromUri;
		// Reset for each download, so a cancel aimed at the previous download cannot stop this
		// one.
		cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// Keeps the MIME type before any parameters: "audio/mpeg; charset=x" gives
			// "audio/mpeg". A missing header becomes the string "null" through String.valueOf.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable type " + type);
			}
			// DOWNLOADING goes out only after the status and type checks have passed.
			sendBroadcast(answer(AudioCacheService.FILE_DOWNLOADING, fromUri, toPath));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so a cancel takes effect after at most one
				// more 8192-byte buffer.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
				in.close();
			}
			// A cancelled copy is neither success nor error: the partial file goes and only
			// CANCELLED is sent.
			if (cancelled) {
				part.delete();
				answer = answer(AudioCacheService.FILE_DOWNLOAD_CANCELLED, fromUri, toPath);
			}
			else if (!part.renameTo(new File(toPath))) {
				throw new IOException("Can't write " + toPath);
			}
		}
		catch (IOException e) {
			// Every IOException, including the status, type and rename failures thrown above,
			// removes the partial file and sends its message as EXTRA_ERROR_MESSAGE.
			part.delete();
			answer = answer(AudioCacheService.FILE_DOWNLOAD_ERROR, fromUri, toPath);
			answer.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		finally {
			// Cleared in every case, so a later cancel for this URI no longer matches.
			downloadingUri = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
		sendBroadcast(answer);
	}

	/**
	 * Every broadcast carries the default category and both extras, so receivers can match an
	 * answer to its request.
	 */
	private static Intent answer(String action, String fromUri, String toPath) {
		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		answer.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		return answer;
	}
}
