package com.sytadex.warch;

import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's Icecast headers: its name as the title and its description.
 */
class StreamInfoTask extends ExpandTask<String> {
	StreamInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... urls) {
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
}
