/*
 * Tests the row menu's Track info for two kinds of item. A live item's status page is fetched from
 * a local HTTP server, and an asset item's entry comes from the playlist. requestInfo picks the
 * entry and returns the progress dialog. After settling, section reads each text view of the info
 * dialog, treating hidden views as null. serve's two latches let a test know when the request
 * arrived and hold the server's answer until it chooses, which the cancellation test needs. The
 * rotation tests recreate the activity and re-show a managed dialog by hand before checking the
 * same text.
 */
package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The row menu's "Track info": a live item asks its Shoutcast server (here a local stand-in
 * answering /7.html) for its status page, an asset item shows its playlist entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * The platform's line separator, used to build the expected multi-line dialog texts.
	 */
	private static final String NL = System.lineSeparator();

	private final DeviceHost host = new DeviceHost();
	/**
	 * Counted down by the handler when a request arrives, so a test can wait until the fetch has
	 * started.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * A latch with a zero count: await returns at once, so the server answers immediately.
	 */
	private final CountDownLatch atOnce = new CountDownLatch(0);
	private HttpServer server;
	private ActivityController<Activity> controller;

	@After
	public void stopServer()
	{
		// Null when a test already stopped the server itself.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Starts the stand-in server, which answers /7.html with page once answer is counted down.
	 */
	private int serve(final String page, final CountDownLatch answer) throws Exception
	{
		// Port 0 picks a free port, which is returned for the playlist's live uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requested.countDown();
			try
			{
				answer.await();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and still answers, so the exchange is closed.
				Thread.currentThread().interrupt();
			}
			final byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Launches the app on a saved playlist of one live stream on this machine's port.
	 */
	private Activity launchWithLiveItem(final int port) throws Exception
	{
		// A fresh timestamp makes the launch load this file. Its only row is the live stream at
		// /live on the given port.
		final String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[{\"uri\":"
				+ "\"http://127.0.0.1:" + port + "/live\",\"title\":\"Radio\",\"type\":\"LIVE_STREAM\"}]}";
		try (OutputStream out = host.app.openFileOutput("Audio612660_playlist.json", 0))
		{
			out.write(json.getBytes("UTF-8"));
		}
		controller = host.launch();
		return controller.get();
	}

	/**
	 * Picks "Track info" for row and gives the dialog that shows meanwhile.
	 */
	private static Dialog requestInfo(final Activity activity, final int row)
	{
		activity.onContextItemSelected(DeviceHost.rowMenuItem(activity, row, R.string.audio_context_menu_track_info));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The text of a section of the shown info dialog, null when the section is hidden.
	 */
	private static String section(final int id)
	{
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final TextView view = (TextView) dialog.findViewById(id);
		// Hidden views give null, so tests can assert which sections are absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveItemShowsTheServersStatusAlsoAfterARotation() throws Exception
	{
		final Activity activity = launchWithLiveItem(
				serve("<html><body>12,1,30,100,25,128,Artist - Song, live</body></html>", atOnce));
		// The progress dialog shows while the fetch runs.
		final Dialog progress = requestInfo(activity, 0);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.settle();
		// From the body "12,1,30,100,25,128,Artist - Song, live" the dialog shows listeners 12,
		// peak 30, max 100, unique 25 and bitrate 128. Everything after the sixth comma, its own
		// comma included, becomes the song line under the title.
		final String title = "Radio" + NL + NL + "Artist - Song, live";
		final String status = "Online" + NL + "Listeners: 12 (25 unique)" + NL + "Peak listeners: 30" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps";
		assertEquals(title, section(R.id.title_text));
		assertEquals(status, section(R.id.shoutcast_text));

		// A device restores its managed dialogs after the rotation; Robolectric's recreate does not.
		controller.recreate();
		host.settle();
		controller.get().showDialog(2);
		assertEquals(title, section(R.id.title_text));
		assertEquals(status, section(R.id.shoutcast_text));
	}

	@Test
	public void assetItemShowsItsTitleAndDescriptionAndTheNextRequestItsOwn() throws Exception
	{
		final Activity activity = host.launch().get();
		requestInfo(activity, 0);
		host.settle();
		assertEquals("Tone A", section(R.id.title_text));
		assertEquals("A short 440 Hz tone", section(R.id.description_text));
		assertNull(section(R.id.shoutcast_text));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Closing the first dialog with its positive button lets the next request show row 1's own
		// texts, not row 0's.
		host.settle();
		requestInfo(activity, 1);
		host.settle();
		assertEquals("Tone B", section(R.id.title_text));
		assertEquals("A short 660 Hz tone", section(R.id.description_text));
	}

	@Test
	public void assetItemAskedForDuringARotationIsShownWhileThePlaylistLoads() throws Exception
	{
		controller = host.launch();
		requestInfo(controller.get(), 0);
		// The request is made before recreating, so its reply must reach the new activity.
		controller.recreate();
		// A device restores the managed progress dialog before the playlist manager answers.
		controller.get().showDialog(3);
		host.settle();
		assertEquals("Tone A", section(R.id.title_text));
		assertEquals("A short 440 Hz tone", section(R.id.description_text));
	}

	@Test
	public void serverThatIsDownGivesTheTitleOnly() throws Exception
	{
		final int port = serve("", atOnce);
		// Stopping the server right after serve leaves a port nothing listens on. Setting it to
		// null keeps the After method from stopping it again.
		server.stop(0);
		server = null;
		requestInfo(launchWithLiveItem(port), 0);
		host.settle();
		assertEquals("Radio", section(R.id.title_text));
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
			assertNull(section(id));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws Exception
	{
		final CountDownLatch held = new CountDownLatch(1);
		final Activity activity = launchWithLiveItem(serve("12,1,30,100,25,128,Song", held));
		final Dialog progress = requestInfo(activity, 0);
		// Waits, for at most 20 seconds, until the server holds the request, so the cancel hits a
		// fetch in flight.
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		progress.cancel();
		host.pump();
		// The server is released only after the cancel. Its late answer must not open an info
		// dialog.
		held.countDown();
		host.settle();
		assertFalse(progress.isShowing());
		// The cancelled progress dialog must still be the latest dialog.
		assertEquals("no info dialog followed", progress, ShadowDialog.getLatestDialog());
	}
}
