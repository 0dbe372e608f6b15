/*
 * Reads the player type saved in a private SharedPreferences file and turns the stored constant
 * name back into a PlayerType.
 */
package com.obnelin.songs.ikhits;

import android.content.Context;

final class PodcastPreferences {
	private static final String PREFS_FILENAME = "com.obnelin.songs.ikhits.PodcastPreferences";
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
