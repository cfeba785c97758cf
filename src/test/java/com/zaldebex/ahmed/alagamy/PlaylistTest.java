/*
 * Robolectric tests of how the app keeps its playlist in a JSON file in private storage, and of
 * how the playlist manager service loads, expands, saves and cancels it. A first launch leaves the
 * file behind. The tests then rewrite its first title or its timestamp with editSaved, so a later
 * launch shows whether the list came from the file or from a fresh expansion. host.settle() sits
 * between each action and its assertions, which read the shown rows, the status read back from the
 * manager and the spinner found in the view tree.
 */
package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * One day in milliseconds. A file saved half a day ago is loaded, while one saved two days ago
	 * is replaced by a new expansion.
	 */
	private static final long DAY = 86400000L;
	private DeviceHost host;
	private File saved;

	@Before
	public void start()
	{
		host = new DeviceHost();
		// The app's saved playlist in its private files directory, read and rewritten directly by
		// these tests.
		saved = host.app.getFileStreamPath("Audio612660_playlist.json");
	}

	/** Rewrites the saved playlist: the first title and the timestamp. */
	private void editSaved(final String firstTitle, final long timestamp) throws Exception
	{
		// Parses the whole file as UTF-8 JSON and changes only the first item's title and the
		// top-level timestamp, so the rest keeps the shape the app wrote and still loads.
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
		json.put("timestamp", timestamp);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static long savedTimestamp(final File file) throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
	}

	private static ProgressBar spinner(final View view)
	{
		// Matches the exact ProgressBar class, not subclasses, and only while shown, so a hidden
		// spinner counts as gone.
		if (view.getClass() == ProgressBar.class && view.isShown())
			return (ProgressBar) view;
		// Depth-first search. The loop condition also stops at once for a view that is not a
		// ViewGroup, which then yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
		{
			final ProgressBar found = spinner(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aSecondStartLoadsTheSavedPlaylist() throws Exception
	{
		// A first launch and finish leave the saved file behind for editSaved to change.
		host.launch().get().finish();
		host.settle();
		// Half a day old is fresh enough to load. The edited title in row 0 shows the file was
		// read instead of expanded again.
		editSaved("Saved tone", System.currentTimeMillis() - DAY / 2);
		final Activity second = host.launch().get();
		assertEquals(Arrays.asList("Saved tone", "Tone B", "Tone C", "Tone D"), DeviceHost.rows(second));
	}

	@Test
	public void aStaleOrUnreadableFileIsReplacedByANewExpansion() throws Exception
	{
		host.launch().get().finish();
		host.settle();
		// Two days old is stale, so the app expands anew, shows the original first title and
		// writes a later timestamp.
		final long stale = System.currentTimeMillis() - 2 * DAY;
		editSaved("Old tone", stale);
		Activity again = host.launch().get();
		assertEquals("Tone A", DeviceHost.rows(again).get(0));
		assertTrue(savedTimestamp(saved) > stale);

		again.finish();
		// Text that is not JSON must also fall back to a full expansion, which is then saved
		// again.
		Files.write(saved.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		again = host.launch().get();
		assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), DeviceHost.rows(again));
		assertEquals(PlaylistStatus.SAVED, Audio612660_PlaylistManager.readStatus(again));
	}

	@Test
	public void aRestartLoadsTheSavedFileAndKeepsTheModes() throws Exception
	{
		final ActivityController<Activity> controller = host.launch();
		final Activity activity = controller.get();
		// Switches the repeat mode, which must survive the stop and restart below.
		activity.findViewById(R.id.indicator_repeat).performClick();
		// Pausing and stopping saves the playlist, as the SAVED status after settling shows.
		controller.pause().stop();
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio612660_PlaylistManager.readStatus(activity));
		// Keeps the saved timestamp so the file stays fresh and the restart loads it, making the
		// changed title visible.
		editSaved("Saved tone", savedTimestamp(saved));
		controller.restart().resume();
		host.settle();
		assertEquals("Saved tone", DeviceHost.rows(activity).get(0));
		// One repeat click is expected to have left ONE_TRACK, read from the reloaded list.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio612660_PlaylistManager.getCurrentPlaylist().repeatMode);
	}

	@Test
	public void refreshSpinsUntilTheNewListIsShown() throws Exception
	{
		final Activity activity = host.launch().get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// The spinner is visible at once, before any pending work runs.
		assertTrue(spinner(activity.getWindow().getDecorView()) != null);
		host.settle();
		assertNull(spinner(activity.getWindow().getDecorView()));
		assertEquals(PlaylistStatus.SAVED, Audio612660_PlaylistManager.readStatus(activity));
		assertEquals(4, DeviceHost.rows(activity).size());
	}

	@Test
	public void anExpansionThatCannotReadItsListEndsInErrorAndStopsTheSpinner() throws Exception
	{
		final Activity activity = host.launch().get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// The list entry is looked up in the playlist's folder; this one has no such file.
		Audio612660_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("nowhere", "Nowhere").build());
		// Settling runs the expansion of this list, which fails. The activity must still clear the
		// spinner and keep its four earlier rows.
		host.settle();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio612660_PlaylistManager.readStatus(activity));
		assertNull(spinner(activity.getWindow().getDecorView()));
		assertEquals(4, DeviceHost.rows(activity).size());
	}

	@Test
	public void cancelReachesALoadAndAnExpansion() throws Exception
	{
		final Activity activity = host.launch().get();
		final Intent cancel = new Intent(Audio612660_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
				activity, Audio612660_PlaylistManager.class);
		// A load request and then a cancel are both queued before settling. The CANCELLED_LOADING
		// status shows the cancel reached the service before the load finished.
		activity.startService(Audio612660_PlaylistManager.loadIntent(activity, "Audio612660_playlist.json"));
		activity.startService(cancel);
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio612660_PlaylistManager.readStatus(activity));

		// The same cancel intent, sent after a refresh, stops the expansion instead.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		activity.startService(cancel);
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio612660_PlaylistManager.readStatus(activity));
	}

	@Test
	public void aNewListKeepsTheServicePlayingItsTrack() throws Exception
	{
		final Activity activity = host.launch().get();
		final AudioService player = host.service(AudioService.class);
		// Plays the third row (index 2) so the service has a current track before the list is
		// replaced.
		DeviceHost.row(activity, 2).performClick();
		host.settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.settle();
		final Playlist shown = Audio612660_PlaylistManager.getCurrentPlaylist();
		// Identity, not equality: the service must hold the very Playlist object now shown, with
		// the same current index, and still be playing.
		assertTrue(player.getPlaylist() == shown);
		assertEquals(2, shown.getCurrentIndex());
		assertTrue(player.isPlaying());
		assertEquals("Tone C", DeviceHost.text(activity, R.id.track_title));
	}

	@Test
	public void tracksWithoutAListBuildTheSameItemsAsAnExpansion()
	{
		final Context context = host.app;
		final String[] files = {"a.mp3", "b.mp3"};
		final String[] titles = {"A", "B"};
		// One description for two files, so the second item must get an empty description.
		final String[] descriptions = {"first"};
		final String[] types = {"live", ""};
		final Playlist.PlaylistExpander direct = new Playlist.PlaylistExpander(context);
		direct.filesAreInPartialUrls = true;
		direct.urlPrefix = "http://host/";
		direct.urlSuffix = "?x=1";
		direct.state = Playlist.PlaylistExpander.ExpanderState.LISTS_FETCHED;
		direct.setTracks(files, titles, descriptions, types);
		final Playlist built = direct.build();
		// Both paths get the same prefix, suffix and partial-URL flag, so their item lists must be
		// equal element by element.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		expander.filesAreInPartialUrls = true;
		expander.urlPrefix = "http://host/";
		expander.urlSuffix = "?x=1";
		final Playlist expanded = expander.expand(files, titles, descriptions, types).toPlaylist();
		assertEquals(built.items, expanded.items);
		assertEquals("http://host/b.mp3?x=1", expanded.getItemUri(1));
		assertTrue(expanded.getItem(0).type.isLiveStream());
		assertFalse("a blank type is the default type", expanded.getItem(1).type.isLiveStream());
		assertEquals("", expanded.getItem(1).description);
	}
}
