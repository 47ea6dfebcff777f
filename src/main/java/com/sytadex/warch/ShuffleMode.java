/*
 * Play order settings; PlaylistFile stores the chosen constant by its name.
 */
package com.sytadex.warch;

public enum ShuffleMode {
	SEQUENTIAL,
	SHUFFLE
}
