package com.zaldebex.ahmed.alagamy;

/**
 * A request for a track's info; its callback gets the info, or the server's page and an error code.
 */
final class TrackInfoRequest
{
	interface TrackInfoCallback
	{
		void onTrackInfo(TrackInfo ti);

		void onError(String html, int errcode);
	} // interface TrackInfoCallback
} // class TrackInfoRequest
