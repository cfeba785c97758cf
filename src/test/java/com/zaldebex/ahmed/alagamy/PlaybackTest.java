package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * A new host per test clears the statics earlier tests left, so each test starts from the
	 * shipped playlist with no player state.
	 */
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
		// performClick only posts and starts work; without settle the title would still show the
		// idle text.
		host.settle();
		assertEquals("Tone B", title());
		assertTrue(DeviceHost.shown(activity, R.id.pause));
		assertFalse(DeviceHost.shown(activity, R.id.play));
		// 2500 ms of playback shows as "0:02", whole seconds cut off; the total "0:10" is
		// TRACK_MILLIS.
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
		// Read after settle so the pause has reached the service.
		final int pausedAt = player.getCurrentPosition();
		host.advance(3000);
		assertTrue(DeviceHost.shown(activity, R.id.play));
		assertEquals(pausedAt, player.getCurrentPosition());
		// The time view's visibility is sampled, then must have flipped 500 ms later.
		final boolean timeShown = DeviceHost.shown(activity, R.id.time_current);
		host.advance(500);
		assertTrue("the paused time blinks", timeShown != DeviceHost.shown(activity, R.id.time_current));
		activity.findViewById(R.id.play).performClick();
		host.advance(1000);
		assertTrue(DeviceHost.shown(activity, R.id.pause));
		assertTrue(DeviceHost.shown(activity, R.id.time_current));
		// With pausedAt near 3000, a restart from zero would give about 1000, so this shows
		// playback went on from the paused position.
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
		// From Tone B (index 1) two steps back go B, A, then wrap from the first track to the
		// last, Tone D.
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
		// The listener is called directly with fromUser true, as a drag would; 6000 ms shows as
		// "0:06".
		Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		host.settle();
		assertEquals(6000, host.service(AudioService.class).getCurrentPosition());
		assertEquals("0:06", DeviceHost.text(activity, R.id.time_current));
	}

	@Test
	public void missingAssetGivesTheErrorText() throws Exception
	{
		// The third item's uri is pointed at an asset that does not exist before its row is
		// tapped.
		host.service(AudioService.class).getPlaylist().items.get(2).uri = "missing.wav";
		DeviceHost.row(activity, 2).performClick();
		host.settle();
		assertEquals(activity.getString(R.string.error_playing, "Tone C"), title());
		assertTrue(host.service(AudioService.class).isStopped());
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() throws Exception
	{
		final AudioService player = host.service(AudioService.class);
		final View repeat = activity.findViewById(R.id.indicator_repeat);
		DeviceHost.row(activity, 3).performClick();
		// Row 3 is the last track; TRACK_MILLIS + 100 runs past its end.
		host.advance(DeviceHost.TRACK_MILLIS + 100);
		assertTrue("OFF stops after the last track", player.isStopped());

		// Each click steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, as the toasts and the final
		// assertion show.
		repeat.performClick();
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// Tapped again because OFF has left the player stopped.
		DeviceHost.row(activity, 3).performClick();
		host.advance(DeviceHost.TRACK_MILLIS + 100);
		assertTrue(player.isPlaying());
		assertEquals("ONE_TRACK plays it again", "Tone D", title());

		repeat.performClick();
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// Under ALL_TRACKS the end of the last track wraps round to Tone A.
		host.advance(DeviceHost.TRACK_MILLIS);
		assertEquals("ALL_TRACKS goes round", "Tone A", title());

		repeat.performClick();
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		// The mode is stored under REPEAT_MODE by its enum name.
		assertEquals("OFF", activity.getSharedPreferences("com.zaldebex.ahmed.alagamy.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void shuffleIsSavedAndFollowedByTheService() throws Exception
	{
		DeviceHost.row(activity, 0).performClick();
		host.settle();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		final Playlist playing = host.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		// With the current track first, the next three clicks play shuffle order positions 1 to 3.
		assertEquals("the current track leads the shuffle order", Integer.valueOf(0), playing.shuffleOrder.get(0));
		final List<String> heard = new ArrayList<>();
		for (int i = 0; i < 3; ++i)
		{
			activity.findViewById(R.id.next).performClick();
			host.settle();
			heard.add(title());
		}
		final List<String> expected = new ArrayList<>();
		// Expected titles are read from the playlist's own shuffle order, so the test holds for
		// whatever order the service built.
		for (int i = 1; i < 4; ++i)
			expected.add(playing.items.get(playing.shuffleOrder.get(i)).title);
		assertEquals(expected, heard);

		// A RoboMenuItem with only the id stands in for choosing the menu entry.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
		assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.zaldebex.ahmed.alagamy.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void stopAndGoToCurrentTrackMenuItems() throws Exception
	{
		DeviceHost.row(activity, 0).performClick();
		host.settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		assertTrue(host.service(AudioService.class).isStopped());
		// After stop the title is empty, not the no_track text shown at launch.
		assertEquals("", title());
		assertTrue(DeviceHost.shown(activity, R.id.play));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void prevAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() throws Exception
	{
		final AudioService player = host.service(AudioService.class);
		// A one-track playlist, not the one the activity shows, is put on the service.
		final Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other", "Other");
		other.setTracks(new String[] {"tone_a.wav"}, new String[] {"Other tone"}, new String[0], new String[0]);
		final Playlist otherPlaylist = other.build();
		otherPlaylist.folder = "Audio612660/playlist_0";
		player.setPlaylist(otherPlaylist);
		// onStartCommand is called directly with start id 1, so it does not pass through the
		// host's started-service queue.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.zaldebex.ahmed.alagamy.extra.TRACK_INDEX", 0), 0, 1);
		host.settle();
		// The two next clicks must leave the other playlist playing and only move the shown
		// playlist's selection, checked as index 1.
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals("Other tone", player.getNowPlayingText());
		assertTrue(player.isPlaying());
		final Playlist shown = Audio612660_PlaylistManager.getCurrentPlaylist();
		assertEquals(1, shown.getCurrentIndex());
	}

	@Test
	public void autoPlayTrackPlaysOnceTheServiceIsBound() throws Exception
	{
		// The first activity finishes; the second launch carries AutoPlayTrack 2, the index of
		// Tone C.
		activity.finish();
		final Activity second = host.launch(new Intent().putExtra("AutoPlayTrack", 2)).get();
		assertEquals("Tone C", DeviceHost.text(second, R.id.track_title));
		assertTrue(host.service(AudioService.class).isPlaying());
	}

	@Test
	public void playForAPlaylistTheServiceLacksLoadsItFirst() throws Exception
	{
		final AudioService player = host.service(AudioService.class);
		// The service starts without a playlist, so it can only play after loading the one named
		// in the intent.
		player.setPlaylist(null);
		final Intent play = new Intent(player.getPlayAction(), null, activity, AudioService.class)
				.putExtra("com.zaldebex.ahmed.alagamy.extra.TRACK_INDEX", 1)
				.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYLIST_ID", "Audio612660/playlist_0")
				.putExtra("com.zaldebex.ahmed.alagamy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
						Audio612660_PlaylistManager.loadIntent(activity, "Audio612660_playlist.json"), 0));
		// startService is only recorded; settle's pump hands the intent to the same AudioService
		// instance.
		activity.startService(play);
		host.settle();
		assertTrue(player.isPlaying());
		assertEquals("Tone B", player.getNowPlayingText());
		assertEquals("Audio612660/playlist_0", player.getPlaylist().playlistId);
	}
}
