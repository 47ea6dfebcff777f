/*
 * Reports whether the ConnectivityManager's active network exists and is connected, through the
 * deprecated NetworkInfo API; no active network gives false.
 */
package com.sytadex.warch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the device reports it.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	@SuppressWarnings("deprecation")
	public static boolean isAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
