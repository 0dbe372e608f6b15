/*
 * Describes a playlist track by metadata strings, a uri and a Source; the source decides how
 * AudioService opens it (assets by file descriptor, others by uri) and whether it may be cached.
 * Equality and hashCode use all seven fields. Items cross components as Parcelables, written as
 * strings in a fixed order that CREATOR reads back.
 */
package com.obnelin.songs.ikhits;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum Source {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a value of the track types array: "live", "remote", anything else is a bundled asset.
		 */
		static Source fromType(String type) {
			if (type != null) {
				for (Source source : values()) {
					// Matching is by enum name, ignoring case and surrounding blanks, so " Remote
					// " gives REMOTE; null or unmatched text falls through to ASSET.
					if (source.name().equalsIgnoreCase(type.trim())) {
						return source;
					}
				}
			}
			return ASSET;
		}
	}

	/**
	 * One shared instance with only the ASSET source set; its fields are public, so a change would
	 * show up for every caller of none().
	 */
	private static final AudioItem NONE = new AudioItem(null, null, null, Source.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source != null ? source : Source.ASSET;
	}

	public static AudioItem none() {
		return NONE;
	}

	/**
	 * LIVE counts as remote here, while isCacheable below accepts only REMOTE.
	 */
	public boolean isRemote() {
		return source != Source.ASSET;
	}

	public boolean isBundled() {
		return source == Source.ASSET;
	}

	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	/**
	 * The same track written differently gives the same string: surrounding blanks, escapes, a
	 * trailing slash and the case of the scheme and host do not count.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String normalized = Uri.decode(uri.trim());
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		// Without "://" indexOf gives -1, so the search starts at 2; the result is then unused
		// because the branch below is skipped.
		int hostEnd = normalized.indexOf('/', normalized.indexOf("://") + 3);
		if (normalized.contains("://")) {
			int end = hostEnd < 0 ? normalized.length() : hostEnd;
			normalized = normalized.substring(0, end).toLowerCase(Locale.US) + normalized.substring(end);
		}
		return normalized;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.equals(b));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
				&& ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
				&& source == other.source;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[]{title, artist, album, year, uri, description, source});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(null, null, null, null);
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			// Reads the name written by writeToParcel; the reads above must follow the write order
			// field by field.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
