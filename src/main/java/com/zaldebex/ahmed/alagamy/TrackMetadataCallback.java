package com.zaldebex.ahmed.alagamy;

/**
 * Closes the progress dialog, fills the track info fields from the fetched metadata and opens the
 * track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback
{
	@Override
	public final void onMetadata(final TrackMetadata tm)
	{
		owner.removeDialog(Audio612660.DIALOG_GET_TRACK_INFO);
		owner.updatePlaybackUi();
		owner.trackInfoTitle = item.title;
		if (tm != null)
		{
			owner.trackInfoArtist = tm.artist;
			owner.trackInfoAlbum = tm.album;
			owner.trackInfoYear = tm.year;
		} // if metadata is found
		else
		{
			// Without metadata these are blanked, so values from an earlier track never show.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaybackUi();
		// Flag and fields are all set before showDialog(DIALOG_SHOW_TRACK_INFO) reads them.
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(Audio612660.DIALOG_SHOW_TRACK_INFO);
	} // onMetadata()
	
	TrackMetadataCallback(Audio612660 act, AudioItem ai)
	{
		owner = act;
		item = ai;
	}
	
	final Audio612660 owner;
	final AudioItem item;
} // class TrackMetadataCallback
