package com.sytadex.warch;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's Icecast headers: its name as the title and its description. A user's own
 * file, given by its path, is read for its title, artist, album and year instead.
 */
class StreamInfoTask extends ExpandTask<String> {
	StreamInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		if (!urls[0].startsWith("http://") && !urls[0].startsWith("https://")) {
			return readFile(urls[0]);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				Bundle info = new Bundle();
				info.putString("title", connection.getHeaderField("icy-name"));
				info.putString("description", connection.getHeaderField("icy-description"));
				return info;
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			return null;
		}
	}

	private static Bundle readFile(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return AssetInfoTask.readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
