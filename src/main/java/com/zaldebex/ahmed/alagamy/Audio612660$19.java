package com.zaldebex.ahmed.alagamy;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast; no track info field changes.
 */
final class Audio612660$19 implements Runnable
{
	@Override
	public final void run() {
		owner.removeDialog(3);
		int dia_length = Toast.LENGTH_LONG;
		Toast.makeText(owner, R.string.unable_to_get_track_info, dia_length).show();
	} // run()
	
	Audio612660$19(final Audio612660 act)
	{
		owner = act;
	}
	
	final Audio612660 owner;
} // anonymous run() class
