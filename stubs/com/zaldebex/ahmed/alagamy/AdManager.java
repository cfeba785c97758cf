package com.zaldebex.ahmed.alagamy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the app was built with: it loads and shows no ad, so the ad
 * layout stays empty. Only the members the app calls are here.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadContentAd(final Activity activity, final LinearLayout adLayout)
	{
	} // loadContentAd()

	public static void refreshAds()
	{
	} // refreshAds()
} // class AdManager
