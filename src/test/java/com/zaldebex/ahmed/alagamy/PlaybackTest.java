package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private DeviceHost host;
	private Activity activity;

	@Before
	public void start() throws Exception
	{
		host = new DeviceHost();
		activity = host.launch().get();
	}

	private String title()
	{
		return DeviceHost.text(activity, R.id.track_title);
	}

	@Test
	public void tappingARowPlaysIt() throws Exception
	{
		DeviceHost.row(activity, 1).performClick();
		host.settle();
		assertEquals("Tone B", title());
		assertTrue(DeviceHost.shown(activity, R.id.pause));
		assertFalse(DeviceHost.shown(activity, R.id.play));
		host.advance(2500);
		assertEquals("0:02", DeviceHost.text(activity, R.id.time_current));
		assertEquals("0:10", DeviceHost.text(activity, R.id.time_total));
	}

	@Test
	public void pauseAndPlayResume() throws Exception
	{
		final AudioService player = host.service(AudioService.class);
		DeviceHost.row(activity, 0).performClick();
		host.advance(3000);
		activity.findViewById(R.id.pause).performClick();
		host.settle();
		final int pausedAt = player.getCurrentPosition();
		host.advance(3000);
		assertTrue(DeviceHost.shown(activity, R.id.play));
		assertEquals(pausedAt, player.getCurrentPosition());
		activity.findViewById(R.id.play).performClick();
		host.advance(1000);
		assertTrue(DeviceHost.shown(activity, R.id.pause));
		assertTrue(player.getCurrentPosition() >= pausedAt + 1000);
	}

	@Test
	public void nextAndPreviousChangeTheTrack() throws Exception
	{
		DeviceHost.row(activity, 0).performClick();
		host.settle();
		activity.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals("Tone B", title());
		activity.findViewById(R.id.prev).performClick();
		activity.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals("Tone D", title());
	}

	@Test
	public void theSeekBarSeeks() throws Exception
	{
		DeviceHost.row(activity, 0).performClick();
		host.settle();
		final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		host.settle();
		assertEquals(6000, host.service(AudioService.class).getCurrentPosition());
		assertEquals("0:06", DeviceHost.text(activity, R.id.time_current));
	}

	@Test
	public void missingAssetGivesTheErrorText() throws Exception
	{
		host.service(AudioService.class).getPlaylist().items.get(2).uri = "missing.wav";
		DeviceHost.row(activity, 2).performClick();
		host.settle();
		assertEquals(activity.getString(R.string.error_playing, "Tone C"), title());
		assertTrue(host.service(AudioService.class).isStopped());
	}
}
