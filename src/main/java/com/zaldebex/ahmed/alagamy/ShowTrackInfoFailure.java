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
		int dia_length = Toast.LENGTH_LONG;
		Toast.makeText(owner, R.string.unable_to_get_track_info, dia_length).show();
	} // run()
	
	ShowTrackInfoFailure(final Audio612660 act)
	{
		owner = act;
	}
	
	final Audio612660 owner;
} // class ShowTrackInfoFailure
