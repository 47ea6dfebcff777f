package com.sytadex.warch;

/**
 * MANUAL is a user's skip; AUTOMATIC is the move when a track ends, which repeats a single track.
 */
public enum SkipType {
	MANUAL,
	AUTOMATIC
}
