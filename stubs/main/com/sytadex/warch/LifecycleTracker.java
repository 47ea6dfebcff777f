package com.sytadex.warch;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad/analytics service's lifecycle hooks. The real service tracks the screens'
 * lifecycle and places its banner in the content layout; this stand-in records nothing and
 * shows no banner, so the screens run without that service.
 */
final class LifecycleTracker {
	private LifecycleTracker() {
	}

	static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
