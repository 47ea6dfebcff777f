package com.sytadex.warch;

import java.io.Serializable;

/**
 * One cache entry: where its file goes, whether it is downloaded, the play position kept for it
 * and its status.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	String filePath = "";
	boolean downloaded;
	int progress;
	CacheStatus status = CacheStatus.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
