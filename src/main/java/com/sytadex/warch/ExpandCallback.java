package com.sytadex.warch;

/**
 * The callback of a live stream's InfoAsyncTask on the Audio69262 screen.
 */
class ExpandCallback extends TrackInfoCallback {
	ExpandCallback(Audio69262 activity, AudioItem item) {
		super(activity, item);
	}
}
