package com.obnelin.songs.ikhits;

/**
 * Holds the callback through which fetched track info, or the failing page and code, is handed on.
 */
public final class TrackInfoFetcher {

	public interface TrackCallback {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String html, int responseCode);
	}
}
