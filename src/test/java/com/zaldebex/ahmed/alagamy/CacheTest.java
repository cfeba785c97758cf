/*
 * Tests the download cache end to end on a Robolectric device. Each test writes a playlist of four
 * tracks served by an embedded HTTP server, launches the screen and picks row context-menu
 * entries. It then checks the cache item states, the files in the cache directory, the saved cache
 * file, the download notification and the player. Each test gets a fresh server and device host.
 * Teardown closes the screen and destroys the cache service before the server stops, so the
 * service's final save runs within the test.
 */
package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Downloads through the row menu and the cache service, with remote tracks from a local HTTP
 * server reached through the saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String TONE = "tone.mp3", SLOW = "slow.mp3", PAGE = "page.mp3", GONE = "gone.mp3";
	/**
	 * A non-constant pattern (byte i*7), so a byte-by-byte comparison catches a truncated or
	 * shifted copy.
	 */
	private static final byte[] AUDIO = new byte[20000];
	static
	{
		for (int i = 0; i < AUDIO.length; ++i)
			AUDIO[i] = (byte) (i * 7);
	}
	/**
	 * At 1000 bytes every 20 ms this takes about 20 seconds, ample time to catch and cancel the
	 * download midway.
	 */
	private static final int SLOW_LENGTH = 1000000;

	/**
	 * A cached pool lets the slow handler run beside the others; shutdownNow in stop interrupts
	 * its sleep, which ends the transfer.
	 */
	private final ExecutorService handlers = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private DeviceHost host;
	private ActivityController<Audio612660> controller;
	private Audio612660 activity;

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(handlers);
		server.createContext("/" + TONE, exchange -> reply(exchange, 200, "audio/mpeg", AUDIO));
		server.createContext("/" + PAGE, exchange -> reply(exchange, 200, "text/html", "<html></html>".getBytes()));
		server.createContext("/" + GONE, exchange -> reply(exchange, 404, "text/plain", new byte[0]));
		// Trickles its bytes until the client goes away or the test ends.
		server.createContext("/" + SLOW, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A fixed length tells the client the total size, which becomes the notification's
			// maximum progress checked in cancelDuringASlowDownloadLeavesNoFile.
			exchange.sendResponseHeaders(200, SLOW_LENGTH);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int sent = 0; sent < SLOW_LENGTH; sent += 1000)
				{
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e)
			{
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new DeviceHost();
	}

	@After
	public void stop() throws Exception
	{
		shutDown();
		server.stop(0);
		handlers.shutdownNow();
	}

	/**
	 * Closes the screen; a device then destroys the cache service, which only the screen bound,
	 * and its final save runs.
	 */
	private void shutDown() throws Exception
	{
		// controller stays null in tests that start the service without the screen.
		if (controller != null)
			controller.pause().stop().destroy();
		cache().onDestroy();
		// Runs the work the destroy queued, the final save included.
		host.settle();
	}

	private static void reply(final HttpExchange exchange, final int code, final String type, final byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// The HTTP server reads -1 as no body and 0 as a chunked body, so the empty 404 reply must
		// pass -1.
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Saves a fresh playlist of the four remote tracks, which the screen loads at its start.
	 */
	private void launch() throws Exception
	{
		final JSONArray items = new JSONArray();
		// Rows follow this array: TONE is row 0, SLOW 1, PAGE 2 and GONE 3, the indices the tests
		// pass to choose.
		for (String name : new String[] {TONE, SLOW, PAGE, GONE})
			items.put(new JSONObject().put("uri", base + name).put("title", name).put("type", "FILE"));
		final JSONObject playlist = new JSONObject().put("id", "cache-test").put("items", items)
				.put("timestamp", System.currentTimeMillis());
		try (OutputStream out = host.app.openFileOutput("Audio612660_playlist.json", Context.MODE_PRIVATE))
		{
			out.write(playlist.toString().getBytes("UTF-8"));
		}
		controller = host.launch();
		activity = controller.get();
	}

	private AudioCacheService cache()
	{
		return host.service(AudioCacheService.class);
	}

	private AudioService player()
	{
		return host.service(AudioService.class);
	}

	private CacheItem item(final String name)
	{
		// The cache is keyed by the full URI, base included.
		return cache().getItem(base + name);
	}

	private File file(final String name)
	{
		return new File(cache().getCachePath(base + name));
	}

	private MenuItem entry(final int row, final int titleId)
	{
		return DeviceHost.rowMenuItem(activity, row, titleId);
	}

	private void choose(final int row, final int titleId)
	{
		final MenuItem item = entry(row, titleId);
		// The entry's title is the failure message, so a missing entry names itself.
		assertNotNull(activity.getString(titleId), item);
		activity.onContextItemSelected(item);
	}

	private Notification notification()
	{
		final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no download notification is posted, as after a finished or cancelled download.
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	@Test
	public void addToDeviceDownloadsTheFileAndSavesTheCache() throws Exception
	{
		launch();
		choose(0, R.string.audio_context_menu_add_to_device);
		host.settle();
		assertEquals(CacheItem.State.DOWNLOADED, item(TONE).state);
		assertArrayEquals(AUDIO, Files.readAllBytes(file(TONE).toPath()));
		// The cache file holds a JSON array whose first entry is the downloaded track.
		final JSONObject saved = new JSONArray(new String(Files.readAllBytes(
				host.app.getFileStreamPath(CACHE_FILE).toPath()), "UTF-8")).getJSONObject(0);
		assertEquals(base + TONE, saved.getString("uri"));
		assertEquals("DOWNLOADED", saved.getString("state"));
		assertNull(notification());
		cache().requestDownload(base + TONE); // already on the device: nothing to download
		host.settle();
		assertNull(notification());
		// Once the file is kept, the row menu offers removal instead of adding.
		assertNull(entry(0, R.string.audio_context_menu_add_to_device));
		assertNotNull(entry(0, R.string.audio_context_menu_remove_from_device));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception
	{
		launch();
		choose(0, R.string.audio_context_menu_download_and_play);
		host.settle();
		assertTrue(file(TONE).exists());
		assertTrue(player().isPlaying());
		// Not streaming means the player opened the cached file rather than the URL.
		assertFalse(player().isStreaming());
		assertEquals(TONE, DeviceHost.text(activity, R.id.track_title));
	}

	/**
	 * The progress notification is caught mid-way through the slow download.
	 */
	@Test
	public void cancelDuringASlowDownloadLeavesNoFile() throws Exception
	{
		launch();
		choose(1, R.string.audio_context_menu_add_to_device);
		// Waiting for progress above 0 ensures the download has started but, at about 20 seconds
		// long, has not finished.
		host.await(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals(CacheItem.State.DOWNLOADING, item(SLOW).state);
		assertEquals(activity.getString(R.string.status_downloading), notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(file(SLOW).getName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SLOW_LENGTH, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		choose(1, R.string.audio_context_menu_cancel_download);
		host.settle();
		assertEquals(CacheItem.State.CANCELLED, item(SLOW).state);
		// Cancelling removes the partial file as well, leaving the cache directory empty.
		assertEquals(0, new File(cache().getCacheDirectory()).list().length);
		assertNull(notification());
	}

	@Test
	public void removeFromDeviceDeletesTheFile() throws Exception
	{
		launch();
		choose(0, R.string.audio_context_menu_add_to_device);
		host.settle();
		final File downloaded = file(TONE);
		assertTrue(downloaded.exists());
		choose(0, R.string.audio_context_menu_remove_from_device);
		host.settle();
		assertFalse(downloaded.exists());
		assertEquals(CacheItem.State.READY, item(TONE).state);
		assertNotNull(entry(0, R.string.audio_context_menu_add_to_device));
	}

	@Test
	public void resetProgressClearsThePositionAndRewinds() throws Exception
	{
		launch();
		choose(0, R.string.audio_context_menu_download_and_play);
		// Moves the clock on by three seconds of playback before pausing, so a position of at
		// least 3000 ms is stored.
		host.advance(3000);
		activity.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(item(TONE).playbackPosition >= 3000);
		choose(0, R.string.audio_context_menu_reset_progress);
		host.settle();
		assertEquals(0, item(TONE).playbackPosition);
		assertEquals(0, player().getCurrentPosition());
		assertEquals("0:00", DeviceHost.text(activity, R.id.time_current));
	}

	@Test
	public void anHtmlPageOrA404EndsInError() throws Exception
	{
		launch();
		choose(2, R.string.audio_context_menu_add_to_device);
		// Both downloads are requested before settling, so they run side by side; the HTML page
		// and the 404 must each end in ERROR.
		choose(3, R.string.audio_context_menu_add_to_device);
		host.settle();
		for (String name : new String[] {PAGE, GONE})
		{
			assertEquals(name, CacheItem.State.ERROR, item(name).state);
			assertFalse(name, file(name).exists());
		}
		assertNull(notification());
	}

	@Test
	public void aRestartRestoresTheStatesFromTheCacheFile() throws Exception
	{
		launch();
		choose(0, R.string.audio_context_menu_add_to_device);
		choose(2, R.string.audio_context_menu_add_to_device);
		host.settle();
		shutDown();
		// A new host stands for a restart of the app; the states must come back from the cache
		// file alone.
		host = new DeviceHost();
		controller = host.launch();
		activity = controller.get();
		assertEquals(CacheItem.State.DOWNLOADED, item(TONE).state);
		assertEquals(CacheItem.State.ERROR, item(PAGE).state);
		// Tapping the downloaded row must play the file from the device, not stream it.
		DeviceHost.row(activity, 0).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertFalse(player().isStreaming());
	}

	/**
	 * The mark keeps later starts from merging it again.
	 */
	@Test
	public void theScreensOwnCacheFileIsMergedOnceAndDeleted() throws Exception
	{
		final File own = host.app.getFileStreamPath("Audio612660_cache.dat");
		// One DOWNLOADED entry with position 1234, in the screen's own cache file, which the
		// launch must merge into the service's cache.
		Files.write(own.toPath(), ("[{\"uri\":\"" + base + TONE + "\",\"fileName\":\"tone.mp3\",\"state\":\"DOWNLOADED\","
				+ "\"downloaded\":true,\"playbackPosition\":1234}]").getBytes("UTF-8"));
		launch();
		assertEquals(CacheItem.State.DOWNLOADED, item(TONE).state);
		assertEquals(1234, item(TONE).playbackPosition);
		assertFalse(own.exists());
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, own.getName()));
	}

	/**
	 * The sync task runs each time the screen comes back and the cache service connects.
	 */
	@Test
	public void theSyncTaskUnkeepsAFileDeletedByHand() throws Exception
	{
		launch();
		choose(0, R.string.audio_context_menu_add_to_device);
		host.settle();
		// Each restart and resume of the screen runs the sync task; the first one must keep the
		// downloaded file.
		controller.pause().stop().restart().resume();
		host.settle();
		assertTrue(item(TONE).keep);
		assertTrue(file(TONE).delete());
		// After the file is deleted by hand, the next sync clears keep.
		controller.pause().stop().restart().resume();
		host.settle();
		assertFalse(item(TONE).keep);
	}

	private void send(final String action, final Intent extras) throws Exception
	{
		// Starts the service directly, with no screen bound, and waits for the intent to be
		// handled.
		host.app.startService(new Intent(extras).setAction("com.example.app.AudioCache.action." + action)
				.setClass(host.app, AudioCacheService.class));
		host.settle();
	}

	@Test
	public void theServiceStartedAloneDoesItsIntents() throws Exception
	{
		final Intent uri = new Intent().putExtra("com.example.app.extra.FROM_URI", base + TONE);
		// ONLY_IF_CHANGED makes SAVE_CACHE skip writing when nothing has changed since the last
		// save.
		final Intent save = new Intent().putExtra("com.example.app.extra.FILENAME", CACHE_FILE)
				.putExtra("com.example.app.extra.ONLY_IF_CHANGED", true);
		final File saved = host.app.getFileStreamPath(CACHE_FILE);
		send("DOWNLOAD", uri);
		assertEquals(CacheItem.State.DOWNLOADED, item(TONE).state);
		assertTrue(file(TONE).exists());
		send("SAVE_CACHE", save);
		assertTrue(saved.exists());
		AudioCacheService.putCache(CACHE_FILE, null); // so that LOAD_CACHE must read the file
		send("LOAD_CACHE", new Intent().putExtra("com.example.app.extra.FILENAME", CACHE_FILE));
		assertTrue(AudioCacheService.getCache(CACHE_FILE).isCached(base + TONE));
		assertTrue(saved.delete());
		send("SAVE_CACHE", save);
		// The file was deleted by hand and nothing changed, so no save happened and the file stays
		// absent.
		assertFalse("nothing changed", saved.exists());
		send("DELETE", uri);
		assertFalse(file(TONE).exists());
		assertEquals(CacheItem.State.READY, item(TONE).state);
		// DELETE changed the item's state, so this save writes the file again.
		send("SAVE_CACHE", save);
		assertTrue(saved.exists());
	}
}
