package com.zaldebex.ahmed.alagamy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata embedded in one of the app's asset files; the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(final Listener listener)
	{
		super(listener);
	}


	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... files)
	{
		final AssetFileDescriptor file = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			release(retriever);
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				// Already closed.
			}
		}
	} // doInBackground()
} // class AssetTrackInfoTask
