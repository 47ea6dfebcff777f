/*
 * Repeat settings; PlaylistFile stores the chosen constant by its name.
 */
package com.sytadex.warch;

public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
