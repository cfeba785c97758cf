package com.zaldebex.ahmed.alagamy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets a track's info in the background and hands it to its listener on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
	public interface Listener
	{
		void onTrackInfo(TrackInfo info);
	} // interface Listener

	private final Listener listener;


	TrackInfoTask(final Listener listener)
	{
		this.listener = listener;
	}


	/**
	 * AsyncTask calls this only when the task was not cancelled, so a cancelled task reports nothing.
	 */
	@Override
	protected void onPostExecute(final TrackInfo info)
	{
		listener.onTrackInfo(info);
	} // onPostExecute()


	/**
	 * Title and bitrate (bits/s there, kbps here) of the retriever's data source; a source with
	 * neither gives TrackInfo.empty().
	 */
	static TrackInfo readMetadata(final MediaMetadataRetriever retriever)
	{
		final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && bitrate == null)
			return TrackInfo.empty();
		final TrackInfo info = new TrackInfo();
		info.streamTitle = title;
		if (bitrate != null)
			info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		return info;
	} // readMetadata()


	static void release(final MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			// Nothing is left to free.
		}
	} // release()
} // class TrackInfoTask
