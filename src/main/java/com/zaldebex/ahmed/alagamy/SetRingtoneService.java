package com.zaldebex.ahmed.alagamy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track to the public folder of a sound type, adds it to the MediaStore and makes it that
 * type's default sound. Answers with a RINGTONE_SET broadcast (extras RINGTONE_URI, the new content
 * Uri, and RINGTONE_TYPE) or an ERROR broadcast (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
	static final String PREFIX = "com.zaldebex.ahmed.alagamy.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";

	private static final int TIMEOUT_MILLISECS = 15000;


	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}


	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		final String directory;
		final String column;
		final int typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				typeName = R.string.alarm_sound;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				typeName = R.string.ringtone;
				break;
		} // switch type

		final String fileName = getFileName(item);
		final int dot = fileName.lastIndexOf('.');
		final String title = item.title != null && item.title.length() > 0
				? item.title : (dot > 0 ? fileName.substring(0, dot) : fileName);
		Intent reply;
		try
		{
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			final File file = new File(dir, fileName);
			copy(openTrack(item, folder), file);

			final String path = file.getAbsolutePath();
			final String mimeType = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(column, true);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			final Uri ringtoneUri = getContentResolver().insert(contentUri, values);
			if (ringtoneUri == null)
				throw new IOException("The media store did not take " + path);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
			reply = new Intent(ACTION_RINGTONE_SET)
					.putExtra(EXTRA_RINGTONE_URI, ringtoneUri)
					.putExtra(EXTRA_RINGTONE_TYPE, type);
		} // try
		catch (IOException | IllegalArgumentException | SecurityException e)
		{
			reply = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
					getString(R.string.unable_to_set_sound, title, getString(typeName)));
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	} // onHandleIntent()


	/**
	 * An asset (under folder when it is set), else the downloaded file when the app's cache holds
	 * one, else the item's own URI.
	 */
	private InputStream openTrack(final AudioItem item, final String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		final String cachePath = AudioService.getCachedPath(item);
		if (cachePath != null)
			return new FileInputStream(cachePath);
		final URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		return connection.getInputStream();
	} // openTrack()


	/**
	 * The item's title, or else the last segment of its URI, with the characters that file systems
	 * refuse replaced by "_", and the URI's extension kept: title "AC/DC" and uri "x/y.mp3" give
	 * "AC_DC.mp3".
	 */
	static String getFileName(final AudioItem item)
	{
		String segment = Uri.parse(item.uri).getLastPathSegment();
		if (segment == null)
			segment = "";
		final int dot = segment.lastIndexOf('.');
		final String extension = dot > 0 ? segment.substring(dot) : "";
		String name = item.title != null && item.title.trim().length() > 0 ? item.title.trim() + extension : segment;
		name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		return name.length() > 0 ? name : "sound";
	} // getFileName()


	/**
	 * Closes in, also when the file cannot be written.
	 */
	private static void copy(final InputStream in, final File to) throws IOException
	{
		try
		{
			final OutputStream out = new FileOutputStream(to);
			try
			{
				final byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; )
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
			}
		} // try
		finally
		{
			in.close();
		}
	} // copy()
} // class SetRingtoneService
