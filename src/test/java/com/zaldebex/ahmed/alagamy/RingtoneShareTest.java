/*
 * Drives the row context menu and the options menu to check two things: that a track's bytes
 * become the default ringtone, notification or alarm sound, and what Share sends. Each test starts
 * a local HTTP server on a free port, writes a saved playlist of three rows (0 a live stream, 1
 * the asset tone_a.wav, 2 the served song), grants storage and launches the activity. pick selects
 * a menu entry and settles. defaultSound then follows RingtoneManager's default URI into the media
 * store and reads the file it names, so the assertions compare real bytes. The permission tests
 * withhold a right, answer the system's request and check that the held action resumes.
 */
package com.zaldebex.ahmed.alagamy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The row menu's ringtone, notification and alarm sound entries (SetRingtoneService, with the
 * host's MediaStoreStandIn as the device's media store) and Share. The saved playlist holds a
 * live stream, an asset and a file served by this test.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest
{
	/**
	 * Bytes served as the remote song, compared later with the file a default sound points to.
	 */
	private static final byte[] SONG = "RIFF, a remote song".getBytes();

	private final DeviceHost host = new DeviceHost();
	private HttpServer server;
	private String songUri;
	private Activity activity;

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back below to build the URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.wav", exchange -> {
			// The length is given up front, so the client receives a fixed-length body.
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		songUri = base + "/song.wav";
		// A timestamp of now keeps the file fresh, so the launch loads it rather than expanding.
		// The asset uri is relative to the folder, the same path toneA opens directly.
		final String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"folder\":\"Audio612660/playlist_0\","
				+ "\"items\":[{\"uri\":\"" + base + "/live\",\"title\":\"Radio\",\"type\":\"LIVE_STREAM\"},"
				+ "{\"uri\":\"tone_a.wav\",\"title\":\"Tone A\"},{\"uri\":\"" + songUri + "\",\"title\":\"Song\"}]}";
		try (OutputStream out = host.app.openFileOutput("Audio612660_playlist.json", 0))
		{
			out.write(json.getBytes("UTF-8"));
		}
		// Granted before launch so most tests need no storage request.
		// deniedStorageSetsNothingAndAGrantResumes revokes it again.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = host.launch().get();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void pick(final int row, final int titleId) throws Exception
	{
		activity.onContextItemSelected(DeviceHost.rowMenuItem(activity, row, titleId));
		host.settle();
	}

	private void allowWriteSettings(final int mode)
	{
		// Sets the write-settings app-op mode for this app's uid and package, which decides
		// whether the app must first ask for the settings screen.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	/**
	 * The bytes of the file of type's default sound, a MediaStore entry flagged as that kind;
	 * null when no default is set.
	 */
	private byte[] defaultSound(final int type, final String kind) throws Exception
	{
		// With no default set this returns null, which the refusal and denial tests assert.
		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		if (uri == null)
			return null;
		try (Cursor cursor = host.app.getContentResolver().query(uri,
				new String[] {MediaStore.MediaColumns.DATA, kind}, null, null, null))
		{
			cursor.moveToFirst();
			// The row must carry the matching kind flag as 1. The kind column name is the failure
			// message.
			assertEquals(kind, 1, cursor.getInt(1));
			// Column 0 is the file path on disk, read whole for a byte comparison.
			return Files.readAllBytes(new File(cursor.getString(0)).toPath());
		}
	}

	private byte[] toneA() throws Exception
	{
		return host.app.getAssets().open("Audio612660/playlist_0/tone_a.wav").readAllBytes();
	}

	@Test
	public void eachSoundTypeBecomesTheDefaultWithTheTracksBytes() throws Exception
	{
		// Rows 1 and 2 are the asset and the served song. Row 1 is used twice, for the ringtone
		// and the alarm.
		pick(1, R.string.audio_context_menu_ringtone);
		pick(2, R.string.audio_context_menu_notification_sound);
		pick(1, R.string.audio_context_menu_alarm_sound);
		assertArrayEquals(toneA(), defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertArrayEquals(SONG, defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertArrayEquals(toneA(), defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
		// Setting the same track twice must still give the ringtone and the alarm separate media
		// entries.
		assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenIsAskedForAndTheActionResumes() throws Exception
	{
		// Errored mode makes the write-settings check fail, so the app asks before setting
		// anything.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		pick(1, R.string.audio_context_menu_ringtone);
		final Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// button1 is the dialog's positive button, which opens the system screen.
		confirm.findViewById(android.R.id.button1).performClick();
		host.settle();
		final ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertEquals(Uri.parse("package:" + activity.getPackageName()), asked.intent.getData());
		// Nothing is set while the settings screen is open.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Returning from the settings screen, with the right now allowed, must finish the held
		// ringtone request without a new pick.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
		host.settle();
		assertArrayEquals(toneA(), defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	/**
	 * Answers the storage permission request as the system's permission screen does.
	 */
	private void answerStorageRequest(final int result) throws Exception
	{
		// The app's permission request shows up as an intent started for a result, carrying the
		// asked permission names.
		final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		final String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		// The result echoes the names with one result code each, the data the activity's
		// permission callback is built from.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		host.settle();
	}

	@Test
	public void deniedStorageSetsNothingAndAGrantResumes() throws Exception
	{
		// Revokes the grant made in start, so picking triggers a storage request.
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, R.string.audio_context_menu_alarm_sound);
		answerStorageRequest(PackageManager.PERMISSION_DENIED);
		// A denial sets no alarm. Picking again asks again, and a grant then lets the same action
		// finish.
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));

		pick(1, R.string.audio_context_menu_alarm_sound);
		answerStorageRequest(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(toneA(), defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
	}

	@Test
	public void aLiveStreamIsRefused() throws Exception
	{
		// Row 0 is the LIVE_STREAM item.
		pick(0, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	private String shared()
	{
		final Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheScreensTitle() throws Exception
	{
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Nothing is playing yet, so the options share falls back to a fixed text.
		assertEquals("Listening to Audio", shared());
		pick(2, R.string.audio_context_menu_share);
		// A row's share names that row's title and its full uri.
		assertEquals("Listening to Song " + songUri, shared());
		// Once row 2 plays, the options share names the playing track.
		DeviceHost.row(activity, 2).performClick();
		host.settle();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Song " + songUri, shared());
	}
}
