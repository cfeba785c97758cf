package com.zaldebex.ahmed.alagamy;

/**
 * Shows track info without metadata: closes dialog 3, keeps only the item's title and description,
 * and opens dialog 2.
 */
final class ShowTrackInfoWithoutMetadata implements Runnable
{
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.updatePlaybackUi();
		owner.updatePlaybackUi();
		// No metadata: only the item's own title and description are shown
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaybackUi();
		
		// Set before showDialog(2), as in the metadata callback.
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	} // run()
	
	ShowTrackInfoWithoutMetadata(final Audio612660 act, final AudioItem ai)
	{
		owner = act;
		item = ai;
	}
	
	final Audio612660 owner;
	final AudioItem item;
} // class ShowTrackInfoWithoutMetadata
