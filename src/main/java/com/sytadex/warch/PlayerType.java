package com.sytadex.warch;

/**
 * How AudioService plays a track: STREAM is the MediaPlayer, reading assets, files and URLs.
 */
public enum PlayerType {
	STREAM
}
