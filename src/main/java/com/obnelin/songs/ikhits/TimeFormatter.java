package com.obnelin.songs.ikhits;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05", 3725000 gives "1:02:05".
	 */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
