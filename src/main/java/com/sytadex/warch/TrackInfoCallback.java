package com.sytadex.warch;

import android.os.Bundle;

/**
 * Gets a track's metadata from its ExpandTask: fills the screen's track info fields (the item's
 * own title and description where the metadata has none), closes the progress dialog 3 and shows
 * the info dialog 2. Without metadata the error is shown instead.
 */
class TrackInfoCallback {
	private final Audio71656 activity;
	private final AudioItem item;

	TrackInfoCallback(Audio71656 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	private static String either(String value, String otherwise) {
		return value != null && value.length() > 0 ? value : otherwise;
	}

	void onInfo(Bundle info) {
		item.setDetails(info.getString("artist"), info.getString("album"), info.getString("year"));
		activity.trackInfoTitle = either(info.getString("title"), item.getTitle());
		activity.trackInfoArtist = item.getArtist();
		activity.trackInfoAlbum = item.getAlbum();
		activity.trackInfoYear = item.getYear();
		activity.trackInfoShoutcast = info.getString("shoutcast");
		activity.trackInfoDescription = either(info.getString("description"), item.getDescription());
		activity.trackInfoItem = null;
		activity.expandTask = null;
		activity.dismissDialog(3);
		activity.removeDialog(3);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	void onError() {
		activity.trackInfoItem = null;
		activity.expandTask = null;
		new ShowErrorRunnable(activity, item).run();
	}
}
