package com.zaldebex.ahmed.alagamy;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast; no track info field changes.
 */
final class ShowTrackInfoFailure implements Runnable
{
	@Override
	public final void run() {
		owner.removeDialog(3);
		int dia_length = Toast.LENGTH_LONG;
		Toast.makeText(owner, R.string.unable_to_get_track_info, dia_length).show();
	} // run()
	
	ShowTrackInfoFailure(final Audio612660 act)
	{
		owner = act;
	}
	
	final Audio612660 owner;
} // class ShowTrackInfoFailure
