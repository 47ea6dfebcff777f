/*
 * Carries an ExpandTask's result to the screen that asked for it. Each constructor sets just one
 * of screen and activity, and both methods take the screen branch when screen is set. Either
 * outcome clears the screen's pending item and task, so the request counts as done and is not
 * restarted. onInfo stores the metadata's artist, album and year on the item first, and then
 * copies them from the item into the screen's fields.
 */
package com.sytadex.warch;

import android.os.Bundle;

/**
 * Gets a track's metadata from its ExpandTask: fills the screen's track info fields (the item's
 * own title and description where the metadata has none), closes the progress dialog 3 and shows
 * the info dialog 2. Without metadata the error is shown instead.
 */
class TrackInfoCallback {
	private Audio71656 activity;
	private Audio69262 screen;
	private final AudioItem item;

	TrackInfoCallback(Audio71656 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	TrackInfoCallback(Audio69262 screen, AudioItem item) {
		this.screen = screen;
		this.item = item;
	}

	private static String either(String value, String otherwise) {
		// Empty and null both fall back; e.g. an empty "title" keeps the item's own title.
		return value != null && value.length() > 0 ? value : otherwise;
	}

	void onInfo(Bundle info) {
		item.setDetails(info.getString("artist"), info.getString("album"), info.getString("year"));
		if (screen != null) {
			screen.trackInfoTitle = either(info.getString("title"), item.getTitle());
			screen.trackInfoArtist = item.getArtist();
			screen.trackInfoAlbum = item.getAlbum();
			screen.trackInfoYear = item.getYear();
			// No fallback here: a missing shoutcast value stays null.
			screen.trackInfoShoutcast = info.getString("shoutcast");
			screen.trackInfoDescription = either(info.getString("description"), item.getDescription());
			screen.pendingInfoItem = null;
			screen.expandTask = null;
			screen.removeDialog(3);
			screen.showingTrackInfo = true;
			screen.showDialog(2);
			return;
		}
		activity.trackInfoTitle = either(info.getString("title"), item.getTitle());
		activity.trackInfoArtist = item.getArtist();
		activity.trackInfoAlbum = item.getAlbum();
		activity.trackInfoYear = item.getYear();
		activity.trackInfoShoutcast = info.getString("shoutcast");
		activity.trackInfoDescription = either(info.getString("description"), item.getDescription());
		activity.trackInfoItem = null;
		activity.expandTask = null;
		activity.removeDialog(3);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	void onError() {
		if (screen != null) {
			screen.pendingInfoItem = null;
			screen.expandTask = null;
			new ShowErrorRunnable(screen, item).run();
			return;
		}
		activity.trackInfoItem = null;
		activity.expandTask = null;
		new ShowErrorRunnable(activity, item).run();
	}
}
