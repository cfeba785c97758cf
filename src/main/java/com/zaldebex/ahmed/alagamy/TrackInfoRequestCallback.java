package com.zaldebex.ahmed.alagamy;

// Hands the result of a track info request back to the activity.
final class TrackInfoRequestCallback implements TrackInfoRequest.TrackInfoCallback
{
	/**
	 * Shows the info for the item this request was made for.
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.showTrackInfo(item, ti);
	} // onTrackInfo()
	
	
	/**
	 * Only codes -3 and -1 keep the html in lastBadHtml; other errors are ignored here.
	 */
	@Override
	public final void onError(final String html, final int errcode)
	{
		// For these error codes the html is remembered:
		if (errcode == -3 || errcode == -1)
			owner.lastBadHtml = html;
	}
	
	
	TrackInfoRequestCallback(Audio612660 act, AudioItem ai)
	{
		owner = act;
		item = ai;
	}
	
	
	final Audio612660 owner;
	final AudioItem item;
}
