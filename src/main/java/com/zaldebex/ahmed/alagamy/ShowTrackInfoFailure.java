package com.zaldebex.ahmed.alagamy;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast; no track info field changes.
 */
final class ShowTrackInfoFailure implements Runnable
{
	@Override
	public final void run() {
		owner.removeDialog(Audio612660.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run()
	
	ShowTrackInfoFailure(final Audio612660 act)
	{
		owner = act;
	}
	
	final Audio612660 owner;
} // class ShowTrackInfoFailure
