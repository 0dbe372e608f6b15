package com.obnelin.songs.ikhits;

/**
 * A track's artist, album and year as shown in the track info dialog.
 */
public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}
