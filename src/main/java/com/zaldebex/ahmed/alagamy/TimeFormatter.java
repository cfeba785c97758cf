package com.zaldebex.ahmed.alagamy;

import java.util.Locale;

final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05". A negative time
	 * gives "0:00".
	 */
	static String format(final int millis)
	{
		final int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	} // format()
} // class TimeFormatter
