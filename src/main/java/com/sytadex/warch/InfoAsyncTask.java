/*
 * Runs on a background thread for one URL and returns a Bundle that the ExpandTask base hands to
 * its callback, or null, which becomes an error. A URL ending in .pls or .asx is first fetched as
 * text and replaced by the first stream it names. The stream is then opened asking for inline
 * metadata. The station headers fill title and description, and when the server states a metadata
 * interval, the first metadata block is searched for StreamTitle, stored as shoutcast.
 */
package com.sytadex.warch;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast metadata: follows a .pls or .asx playlist to its stream, asks
 * the stream for its metadata and takes the StreamTitle from the first block, with the station's
 * name and description from its headers.
 */
class InfoAsyncTask extends ExpandTask<String> {
	private static final Pattern PLS_FILE = Pattern.compile("^File\\d+=(.+)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures the quoted href of an ASX ref element.
	 */
	private static final Pattern ASX_REF = Pattern.compile("<ref\\s+href\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Non-greedy, so the title ends at the first "';".
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	InfoAsyncTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		try {
			String url = urls[0];
			String lowerUrl = url.toLowerCase(Locale.US);
			if (lowerUrl.endsWith(".pls") || lowerUrl.endsWith(".asx")) {
				url = streamOf(url, lowerUrl.endsWith(".pls") ? PLS_FILE : ASX_REF);
				if (url == null) {
					return null;
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				Bundle info = new Bundle();
				info.putString("title", connection.getHeaderField("icy-name"));
				info.putString("description", connection.getHeaderField("icy-description"));
				// The value is 0 when the header is missing or not a number, which skips the
				// metadata read.
				int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
				if (metaInterval > 0 && !isCancelled()) {
					DataInputStream in = new DataInputStream(connection.getInputStream());
					// Skips the first metaInterval audio bytes. The next byte gives the metadata
					// length in 16-byte units, e.g. 3 means 48 bytes; 0 gives an empty block and
					// no title.
					in.readFully(new byte[metaInterval]);
					byte[] metadata = new byte[in.readUnsignedByte() * 16];
					in.readFully(metadata);
					Matcher matcher = STREAM_TITLE.matcher(new String(metadata, "UTF-8"));
					if (matcher.find()) {
						info.putString("shoutcast", matcher.group(1));
					}
				}
				return info;
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			// Every network failure, like a non-200 reply, yields null and so the callback's
			// error.
			return null;
		}
	}

	// The first stream a playlist file names.
	private static String streamOf(String playlistUrl, Pattern entry) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed first, so the anchored PLS pattern still matches indented
				// lines; the first match wins, and null means no entry was found.
				Matcher matcher = entry.matcher(line.trim());
				if (matcher.find()) {
					return matcher.group(1).trim();
				}
			}
			return null;
		}
		finally {
			connection.disconnect();
		}
	}
}
