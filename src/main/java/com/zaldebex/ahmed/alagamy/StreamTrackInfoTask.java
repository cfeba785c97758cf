package com.zaldebex.ahmed.alagamy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata embedded in a file that is not an asset, by its URI (http included).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String>
{
	StreamTrackInfoTask(final Listener listener)
	{
		super(listener);
	}


	/**
	 * The headers form of setDataSource is the one that opens network URIs.
	 */
	@Override
	protected TrackInfo doInBackground(final String... uris)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			release(retriever);
		}
	} // doInBackground()
} // class StreamTrackInfoTask
