/*
 * Load modes of a playlist; PlaylistFile stores the constant by its name.
 */
package com.sytadex.warch;

public enum PlaylistLoadMode {
	AUTOMATIC
}
