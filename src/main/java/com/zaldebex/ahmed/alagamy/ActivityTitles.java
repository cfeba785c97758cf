package com.zaldebex.ahmed.alagamy;

import android.content.Context;

final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/**
	 * The title of the activity at index in activity_000_classes, which is the string named
	 * after its class plus "_activity_title"; the app's label when there is none.
	 */
	static String getTitle(final Context context, final int index)
	{
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length)
		{
			final int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
					"string", context.getPackageName());
			if (id != 0)
				return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	} // getTitle()
} // class ActivityTitles
