package com.sytadex.warch;

import android.app.Activity;

/**
 * Stand-in for the ad/analytics service's UI setup hook; it sets nothing up, so the screens run
 * without that service.
 */
final class UiHelper {
	private UiHelper() {
	}

	static void setup(Activity activity) {
	}
}
