package com.zaldebex.ahmed.alagamy;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource a theme attribute points at, or 0 when the theme does not set it.
	 */
	static int getAttrResourceId(final Context context, final int attr)
	{
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	} // getAttrResourceId()

	/**
	 * A colour attribute, given either as a colour or as a colour (state list) resource; 0 when
	 * the theme does not set it.
	 */
	static int getAttrColor(final Context context, final int attr)
	{
		final TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
	} // getAttrColor()

	static Context getThemedContext(final Context context, final int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	} // getThemedContext()

	/**
	 * The colour of controls (icons, text) in the given theme.
	 */
	static int getControlColor(final Context themedContext)
	{
		return getAttrColor(themedContext, R.attr.colorControlNormal);
	} // getControlColor()

	/**
	 * The theme's secondary text colour; without one, color at the usual secondary opacity (54%).
	 */
	static int getSecondaryColor(final Context themedContext, final int color)
	{
		final int secondary = getAttrColor(themedContext, android.R.attr.textColorSecondary);
		return secondary != 0 ? secondary : (color & 0x00FFFFFF) | 0x8A000000;
	} // getSecondaryColor()
} // class ThemeUtils
