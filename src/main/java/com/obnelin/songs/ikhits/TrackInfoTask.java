package com.obnelin.songs.ikhits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a TrackInfo in the background and hands it to the callback on the main thread: the
 * result (which may be null) to onComplete, any exception to onFailed. A cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

	public interface Callback {
		void onComplete(TrackInfo trackInfo);

		void onFailed(String message);
	}

	private final Callback callback;
	private String error;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Runs on the background thread.
	 */
	abstract TrackInfo read(P param) throws Exception;

	@Override
	protected TrackInfo doInBackground(P... params) {
		try {
			return read(params[0]);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (error != null) {
			callback.onFailed(error);
		} else {
			callback.onComplete(trackInfo);
		}
	}

	/**
	 * Reads the metadata of the source set on the retriever: the description joins the title,
	 * artist and album found with " - ", the bitrate is given in kbps.
	 */
	static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		StringBuilder description = new StringBuilder();
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM};
		for (int key : keys) {
			String value = retriever.extractMetadata(key);
			if (value != null && value.trim().length() > 0) {
				description.append(description.length() > 0 ? " - " : "").append(value.trim());
			}
		}
		info.description = description.toString();
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		}
		return info;
	}
}
