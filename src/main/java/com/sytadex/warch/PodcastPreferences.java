package com.sytadex.warch;

import android.content.Context;

/**
 * Player settings the screens read on every start.
 */
public class PodcastPreferences {
	// AudioService has one player, the streaming MediaPlayer.
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
