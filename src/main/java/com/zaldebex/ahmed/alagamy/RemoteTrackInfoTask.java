package com.zaldebex.ahmed.alagamy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html on the stream's own scheme,
 * host and port.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String>
{
	private static final int TIMEOUT_MILLISECS = 5000;


	RemoteTrackInfoTask(final Listener listener)
	{
		super(listener);
	}


	/**
	 * An unreachable server or a page that does not parse gives TrackInfo.empty().
	 */
	@Override
	protected TrackInfo doInBackground(final String... uris)
	{
		try
		{
			final URL stream = new URL(uris[0]);
			final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// Shoutcast v1 sends the page only to browsers; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) > 0; )
					body.write(buffer, 0, count);
				in.close();
				return parse(body.toString("UTF-8"));
			}
			finally
			{
				connection.disconnect();
			}
		} // try
		catch (IOException e)
		{
			return TrackInfo.empty();
		}
	} // doInBackground()


	/**
	 * The page is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
	 * song title", possibly inside &lt;html&gt;&lt;body&gt;...&lt;/body&gt;&lt;/html&gt;. The song
	 * title is all that follows the sixth comma, commas included. Anything else gives
	 * TrackInfo.empty().
	 */
	static TrackInfo parse(final String page)
	{
		String text = page;
		final String lower = page.toLowerCase(Locale.US);
		final int bodyStart = lower.indexOf("<body>");
		if (bodyStart >= 0)
		{
			final int bodyEnd = lower.indexOf("</body>", bodyStart);
			text = page.substring(bodyStart + "<body>".length(), bodyEnd >= 0 ? bodyEnd : page.length());
		}
		final String[] fields = text.trim().split(",", 7);
		if (fields.length < 6)
			return TrackInfo.empty();
		final TrackInfo info = new TrackInfo();
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return TrackInfo.empty();
		}
		info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
		return info;
	} // parse()
} // class RemoteTrackInfoTask
