package com.obnelin.songs.ikhits;

/**
 * What a track info lookup found: the stream server's listener counts and status, the bitrate in
 * kbps and a description (the current song of a stream, or title/artist/album of a file).
 */
public class TrackInfo {
	private static final TrackInfo NONE = new TrackInfo();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String description;

	/**
	 * The shared "no info" value; callers compare against it by identity.
	 */
	public static TrackInfo none() {
		return NONE;
	}

	/**
	 * Never null: "" when nothing was found.
	 */
	public String getDescription() {
		return description != null ? description : "";
	}
}
