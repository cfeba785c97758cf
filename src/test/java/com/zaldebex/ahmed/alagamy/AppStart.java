/*
 * Drives one launch of the app and reports its state as text and as an image. It reads the rows,
 * track title, times and play/pause visibility, builds the options menu, checks for the saved
 * playlist file and draws the whole window into a PNG.
 */
package com.zaldebex.ahmed.alagamy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app under the host, prints what its screen shows
 * and saves a screenshot in target/. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		final DeviceHost host = new DeviceHost();
		final Activity activity = host.launch().get();
		System.out.println("== " + activity.getTitle());
		for (String row : DeviceHost.rows(activity))
			System.out.println("row: " + row);
		System.out.println("track: " + DeviceHost.text(activity, R.id.track_title));
		System.out.println("time: " + DeviceHost.text(activity, R.id.time_current) + " / "
				+ DeviceHost.text(activity, R.id.time_total));
		System.out.println("play button shown: " + DeviceHost.shown(activity, R.id.play)
				+ ", pause button shown: " + DeviceHost.shown(activity, R.id.pause));
		// The PopupMenu serves only to supply an empty Menu, which onCreateOptionsMenu fills as
		// the action bar would.
		final Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); ++i)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		System.out.println("playlist file: " + activity.getFileStreamPath("Audio612660_playlist.json").exists());

		final View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
		// real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The folder comes from the screenshot.dir system property, with target as the default.
		final File png = new File(System.getProperty("screenshot.dir", "target"), "audio612660.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	} // start()
} // class AppStart
