package com.sytadex.warch;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * A cancellable background read of a track's metadata. On the main thread its callback gets the
 * fields found (keys title, artist, album, year, shoutcast, description), or an error when
 * nothing could be read. A cancelled task calls nothing.
 */
abstract class ExpandTask<P> extends AsyncTask<P, Void, Bundle> {
	private final TrackInfoCallback callback;

	ExpandTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Bundle info) {
		if (info != null) {
			callback.onInfo(info);
		}
		else {
			callback.onError();
		}
	}
}
