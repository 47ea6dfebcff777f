package com.sytadex.warch;

import java.util.Locale;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
