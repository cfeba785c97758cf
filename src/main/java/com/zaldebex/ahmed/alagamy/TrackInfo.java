package com.zaldebex.ahmed.alagamy;

/**
 * What is known about a track beyond its playlist entry: a Shoutcast server's status and listener
 * counts for a live stream, or the title and bitrate embedded in a file.
 */
public class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo();

	/** Shoutcast's stream status: 1 while the server has a source, 0 otherwise. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbps. */
	int bitrate;
	String streamTitle = "";


	/**
	 * The one instance that stands for "nothing found"; callers compare with ==, so it is never
	 * filled in.
	 */
	static TrackInfo empty()
	{
		return EMPTY;
	} // empty()


	String getStreamTitle()
	{
		return streamTitle == null ? "" : streamTitle;
	} // getStreamTitle()
} // class TrackInfo
