package com.zaldebex.ahmed.alagamy;

/**
 * Shows track info without metadata: closes the progress dialog, keeps only the item's title and
 * description, and opens the track info dialog.
 */
final class ShowTrackInfoWithoutMetadata implements Runnable
{
	@Override
	public final void run() {
		owner.removeDialog(Audio612660.DIALOG_GET_TRACK_INFO);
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
		
		// Set before showDialog(DIALOG_SHOW_TRACK_INFO), as in the metadata callback.
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio612660.DIALOG_SHOW_TRACK_INFO);
	} // run()
	
	ShowTrackInfoWithoutMetadata(final Audio612660 act, final AudioItem ai)
	{
		owner = act;
		item = ai;
	}
	
	final Audio612660 owner;
	final AudioItem item;
} // class ShowTrackInfoWithoutMetadata
