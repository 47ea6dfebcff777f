package com.sytadex.warch;

/**
 * The callback of a live stream's InfoAsyncTask on the Audio71656 screen.
 */
class InfoCallback extends TrackInfoCallback {
	InfoCallback(Audio71656 activity, AudioItem item) {
		super(activity, item);
	}
}
