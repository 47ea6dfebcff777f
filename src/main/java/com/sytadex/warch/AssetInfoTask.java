/*
 * Reads an asset's metadata in the background with a MediaMetadataRetriever and returns it as a
 * Bundle, or null when the source can't be read. The retriever and the descriptor are released
 * whether or not reading succeeds.
 */
package com.sytadex.warch;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads an asset track's title, artist, album and year.
 */
class AssetInfoTask extends ExpandTask<AssetFileDescriptor> {
	AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read.
			AssetFileDescriptor file = files[0];
			// The offset and length limit reading to the asset's region of the opened file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
					file.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// An unreadable or unsupported source throws here, so null is returned.
			return null;
		}
		finally {
			// Runs on success and failure alike; a failing close is only printed.
			try {
				retriever.release();
				files[0].close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// The title, artist, album and year of the retriever's source.
	static Bundle readTags(MediaMetadataRetriever retriever) {
		Bundle info = new Bundle();
		// A missing tag comes back as null, so a key may hold null.
		info.putString("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		info.putString("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.putString("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.putString("year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}
}
