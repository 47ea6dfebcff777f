package com.sytadex.warch;

/**
 * Life of a background task such as a PlaylistFile load or save.
 */
public enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	CANCELLED,
	FAILED
}
