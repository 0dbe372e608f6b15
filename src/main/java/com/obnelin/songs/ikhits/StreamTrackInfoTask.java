package com.obnelin.songs.ikhits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote file (http or https uri) or of a local file path.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

	public StreamTrackInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	TrackInfo read(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.matches("(?i)https?://.*")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readMetadata(retriever);
		} finally {
			retriever.release();
		}
	}
}
