package com.sytadex.warch;

/**
 * Broadcast by AudioService under its name, so the constants keep this spelling.
 */
public enum PlayerState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
