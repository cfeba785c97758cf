/*
 * Two Robolectric tests: one launches the app through DeviceHost and checks its first screen (the
 * four shipped tracks listed, a playlist file written, idle player controls and the options menu
 * entries); the other measures AspectRatioImageView with and without an ancestor carrying the id
 * named by its parentId attribute.
 */
package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void startListsTheShippedTracksAndIdleControls() throws Exception
	{
		// launch() settles before returning, so the list and the playlist file are checked only
		// after the services, looper and AsyncTasks have finished.
		final Activity activity = new DeviceHost().launch().get();
		assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), DeviceHost.rows(activity));
		assertTrue(activity.getFileStreamPath("Audio612660_playlist.json").exists());
		assertEquals(activity.getString(R.string.no_track), DeviceHost.text(activity, R.id.track_title));
		assertEquals("0:00", DeviceHost.text(activity, R.id.time_current));
		assertTrue(DeviceHost.shown(activity, R.id.play));
		assertFalse(DeviceHost.shown(activity, R.id.pause));
		// The PopupMenu only supplies an empty Menu; onCreateOptionsMenu is called directly to
		// fill it.
		final Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
		activity.onCreateOptionsMenu(menu);
		// Menu.findItem also finds items that are not visible, so both shuffle entries and all
		// three repeat entries must be inflated, whichever mode is current.
		for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop,
				R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
			assertNotNull(menu.findItem(id));
	} // startListsTheShippedTracksAndIdleControls()

	@Test
	public void aspectRatioImageViewFitsItsDrawableInTheAncestorsShare()
	{
		// A plain Activity has no app layout, so the only ancestor with the referenced id is the
		// one the test builds below.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.parentId, "@id/contentAdLayout")
				.build();
		final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A 200 x 50 bitmap gives the drawable its 4:1 ratio.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
		final FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.contentAdLayout);
		final FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent, new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		// The ancestor is never measured or laid out, so its 400 x 400 exists only in layout
		// params; the expected share is taken from these.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		// The ancestor allows 200 x 100; the 4:1 drawable fits that as 200 x 50.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());

		// In a window with no such ancestor, the walk ends at the root and no cap applies.
		parent.removeView(view);
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		// The width stays at the exact 400 passed in, and the height follows the 4:1 drawable: 400
		// / 4 = 100.
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	} // aspectRatioImageViewFitsItsDrawableInTheAncestorsShare()
} // class LaunchTest
