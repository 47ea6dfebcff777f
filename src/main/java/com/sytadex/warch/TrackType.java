package com.sytadex.warch;

/**
 * Kind of a playlist entry, named in the track types resource arrays by its lower-case name.
 * USER_FILES entries name a folder on external storage and are expanded into FILE tracks.
 */
public enum TrackType {
	ASSET,
	FILE,
	STREAM,
	LIVE_STREAM,
	USER_FILES;

	// Unknown names are taken as assets.
	static TrackType parse(String name) {
		for (TrackType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return ASSET;
	}

	boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
