package com.zaldebex.ahmed.alagamy;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	static PlayerType getPlayerType(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString("PlayerType", PlayerType.STREAM.name()));
	} // getPlayerType()
} // class PodcastPreferences
