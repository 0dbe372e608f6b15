/*
 * Points a MediaMetadataRetriever at a bundled asset's descriptor and hands it to the inherited
 * readMetadata.
 */
package com.obnelin.songs.ikhits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a bundled asset; the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	TrackInfo read(AssetFileDescriptor descriptor) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor refers into the app package, so the offset and length pick out
			// just the track's bytes.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readMetadata(retriever);
		} finally {
			retriever.release();
			descriptor.close();
		}
	}
}
