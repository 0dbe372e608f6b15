package com.obnelin.songs.ikhits;

/**
 * Receives a track's artist, album and year, or null when none were found.
 */
public interface DetailsCallback {
	void onDetails(TrackDetails trackDetails);
}
