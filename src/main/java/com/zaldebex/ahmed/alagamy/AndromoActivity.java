package com.zaldebex.ahmed.alagamy;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar from the hooks each
 * screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	static class ParentChecker
	{
		/**
		 * A parent is reachable when the activity's parent list names a class other than its own.
		 * The theme name does not change the answer in this app.
		 */
		boolean isReachable(final AndromoActivity activity, final String theme)
		{
			final String ownName = activity.getClass().getSimpleName();
			for (String name : activity.getParentClassNamesArray())
				if (!ownName.equals(name))
					return true;
			return false;
		} // isReachable()
	} // class ParentChecker

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called with the colours picked from the toolbar image; -1 when there is none.
	 */
	protected abstract void onToolbarSwatchReady(int color, int mutedColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}
	} // onCreate()

	protected void setToolbarTitle(final int titleResId)
	{
		setTitle(titleResId);
	} // setToolbarTitle()

	/**
	 * Ends a screen's options menu; the screens of this app add no common items, so
	 * addCommonItems has no effect.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems)
	{
		return super.onCreateOptionsMenu(menu);
	} // onCreateOptionsMenu()

	/**
	 * Called by the ad service when ads may load after the screen is up.
	 */
	public void onDelayedAdLoad()
	{
	} // onDelayedAdLoad()
} // class AndromoActivity
