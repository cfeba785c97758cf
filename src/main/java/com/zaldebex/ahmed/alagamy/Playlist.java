package com.zaldebex.ahmed.alagamy;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index and the shuffle and repeat modes. A playlist's
 * id is its prefix, the folder of its files in the app's assets, so an expansion that knows only
 * the id still finds them.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/**
	 * MANUAL is the user's next or previous; AUTOMATIC is the end of a track.
	 */
	public enum Advance { MANUAL, AUTOMATIC }

	/**
	 * The assets of the app, kept from the last expander made with a Context, so the playlist
	 * manager's expander can read list files in them.
	 */
	private static volatile AssetManager assets;

	String playlistId;
	String title;
	String prefix;
	String folder;
	String className;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	boolean filesAreInPartialUrls;
	String urlPrefix = "";
	String urlSuffix = "";
	AudioItem.Type defaultTrackType = AudioItem.Type.FILE;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * Play order of the item indices in SHUFFLE mode.
	 */
	List<Integer> shuffleOrder;
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * When the items were built, in wall-clock milliseconds; the manager's max age is measured
	 * from it, so saving the playlist again does not make it fresh.
	 */
	long timestamp;
	private int currentIndex = -1;


	private Playlist()
	{
	}


	/**
	 * Builds the playlist that storage has loaded.
	 */
	Playlist(final PlaylistStorage storage, final Context context)
	{
		final JSONObject json = storage.json;
		playlistId = json.optString("id", null);
		title = json.optString("title", null);
		prefix = json.optString("prefix", null);
		folder = json.optString("folder", null);
		className = json.optString("className", null);
		loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		filesAreInPartialUrls = json.optBoolean("filesAreInPartialUrls");
		urlPrefix = json.optString("urlPrefix");
		urlSuffix = json.optString("urlSuffix");
		defaultTrackType = AudioItem.Type.valueOf(json.optString("defaultTrackType", AudioItem.Type.FILE.name()));
		timestamp = storage.timestamp;
		final JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); ++i)
		{
			final JSONObject item = array.optJSONObject(i);
			if (item != null)
				items.add(new AudioItem(item.optString("uri"), item.optString("title"), item.optString("description"),
						AudioItem.Type.valueOf(item.optString("type", defaultTrackType.name()))));
		}
		setCurrentIndex(json.optInt("currentIndex", -1));
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}


	/**
	 * True when the screen's track types (the array named after its class plus "_track_types")
	 * hold a list entry, which only the playlist manager can expand.
	 */
	static boolean isExpandable(final Context context)
	{
		final int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
				"array", context.getPackageName());
		if (id != 0)
			for (String type : context.getResources().getStringArray(id))
				if (AudioItem.Type.fromName(type, AudioItem.Type.FILE) == AudioItem.Type.LIST)
					return true;
		return false;
	} // isExpandable()


	/**
	 * Playlists are shared by the screen and the player service, and are changed on the main
	 * thread only.
	 */
	static void checkState()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are changed on the main thread only");
	} // checkState()


	int size()
	{
		return items == null ? 0 : items.size();
	} // size()


	/**
	 * The same playlist, maybe another copy of it: the ids match.
	 */
	boolean matches(final Playlist other)
	{
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	} // matches()


	boolean isValidIndex(final int index)
	{
		return index >= 0 && index < size();
	} // isValidIndex()


	boolean isCurrentIndex(final int index)
	{
		return index != -1 && index == currentIndex;
	} // isCurrentIndex()


	AudioItem getItem(final int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	} // getItem()


	String getItemUri(final int index)
	{
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	} // getItemUri()


	int getCurrentIndex()
	{
		return currentIndex;
	} // getCurrentIndex()


	/**
	 * An index outside the items clears the current one (-1).
	 */
	void setCurrentIndex(final int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	} // setCurrentIndex()


	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	} // getCurrentItem()


	/**
	 * Moves to the next track and returns its index, or -1 when there is none. At the end of a
	 * track (AUTOMATIC) ONE_TRACK plays the same track again, and OFF stops after the last one;
	 * ALL_TRACKS and a user's next (MANUAL) go round to the first.
	 */
	int next(final Advance advance)
	{
		if (size() == 0)
			return -1;
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return currentIndex;
		final List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF)
				return -1;
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	} // next()


	/**
	 * Moves to the previous track in play order, from the first to the last, and returns its
	 * index; -1 when there are no items.
	 */
	int previous()
	{
		if (size() == 0)
			return -1;
		final List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
			position = order.size() - 1;
		currentIndex = order.get(position);
		return currentIndex;
	} // previous()


	/**
	 * Makes a new random play order that starts with the current track.
	 */
	void shuffle()
	{
		final ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); ++i)
			order.add(i);
		Collections.shuffle(order);
		if (currentIndex != -1)
		{
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	} // shuffle()


	/**
	 * The indices in play order; a missing or outdated shuffle order is made anew.
	 */
	private List<Integer> playOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			final ArrayList<Integer> order = new ArrayList<>();
			for (int i = 0; i < size(); ++i)
				order.add(i);
			return order;
		}
		if (shuffleOrder == null || shuffleOrder.size() != size())
			shuffle();
		return shuffleOrder;
	} // playOrder()


	private JSONObject toJson() throws JSONException
	{
		final JSONObject json = new JSONObject();
		json.put("id", playlistId);
		json.put("title", title);
		json.put("prefix", prefix);
		json.put("folder", folder);
		json.put("className", className);
		json.put("loadMode", loadMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("filesAreInPartialUrls", filesAreInPartialUrls);
		json.put("urlPrefix", urlPrefix);
		json.put("urlSuffix", urlSuffix);
		json.put("defaultTrackType", defaultTrackType.name());
		json.put("currentIndex", currentIndex);
		json.put("timestamp", timestamp);
		final JSONArray array = new JSONArray();
		for (AudioItem item : items)
		{
			final JSONObject itemJson = new JSONObject();
			itemJson.put("uri", item.uri);
			itemJson.put("title", item.title);
			itemJson.put("description", item.description);
			itemJson.put("type", item.type.name());
			array.put(itemJson);
		}
		json.put("items", array);
		return json;
	} // toJson()


	/**
	 * Reads and writes a playlist as JSON in the app's files.
	 */
	static class PlaylistStorage
	{
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a running load.
		 */
		volatile State state = State.PENDING;
		/**
		 * The loaded playlist's build time.
		 */
		long timestamp;
		private JSONObject json;
		private Playlist playlist;

		PlaylistStorage()
		{
		}

		PlaylistStorage(final Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		} // isCancelled()

		/**
		 * Reads filename; a missing file throws FileNotFoundException and a file that is not a
		 * playlist throws IOException.
		 */
		void load(final Context context, final String filename) throws IOException
		{
			if (isCancelled())
				return;
			state = State.RUNNING;
			final String text = new String(readAll(context.openFileInput(filename)), "UTF-8");
			if (isCancelled())
				return;
			try
			{
				json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				json.getJSONArray("items");
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
			state = State.DONE;
		} // load()

		/**
		 * Writes a temporary file and renames it, so a failed save leaves the old file whole.
		 */
		void save(final Context context, final String filename) throws IOException
		{
			state = State.RUNNING;
			final File file = context.getFileStreamPath(filename);
			final File temp = new File(file.getPath() + ".tmp");
			try
			{
				final FileOutputStream out = new FileOutputStream(temp);
				try
				{
					out.write(playlist.toJson().toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
			if (!temp.renameTo(file))
			{
				state = State.FAILED;
				throw new IOException("Unable to write " + file);
			}
			state = State.DONE;
		} // save()
	} // class PlaylistStorage


	/**
	 * Builds a playlist from the track arrays of a screen. expand() also replaces each list entry
	 * (an .m3u in the assets or on the web) by the tracks it names.
	 */
	static class PlaylistExpander
	{
		enum ExpanderState { PENDING, RUNNING, LISTS_FETCHED, FAILED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		String prefix;
		LoadMode mode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String className;
		boolean filesAreInPartialUrls;
		String urlPrefix = "";
		String urlSuffix = "";
		AudioItem.Type defaultTrackType = AudioItem.Type.FILE;
		private String playlistId;
		private String title;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * For a screen: the title is the screen's title, the id its prefix.
		 */
		PlaylistExpander(final Context context)
		{
			assets = context.getApplicationContext().getAssets();
			title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
		}

		PlaylistExpander(final String playlistId, final String title)
		{
			this.playlistId = playlistId;
			this.title = title;
			this.prefix = playlistId;
		}

		void cancel()
		{
			state = ExpanderState.CANCELLED;
		} // cancel()

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		} // isCancelled()

		/**
		 * Makes one item per file, list entries included as they are. Missing titles and
		 * descriptions are blank; a blank type is defaultTrackType.
		 */
		void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			items.clear();
			for (int i = 0; i < files.length; ++i)
			{
				final String file = filesAreInPartialUrls ? urlPrefix + files[i] + urlSuffix : files[i];
				items.add(new AudioItem(file, i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "",
						AudioItem.Type.fromName(i < trackTypes.length ? trackTypes[i] : null, defaultTrackType)));
			}
		} // setTracks()

		/**
		 * Makes the items and fetches every list entry; a list that cannot be read fails the
		 * whole expansion (FAILED), and cancel() stops it between lists (CANCELLED).
		 */
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			if (isCancelled())
				return this;
			state = ExpanderState.RUNNING;
			setTracks(files, titles, descriptions, trackTypes);
			final List<AudioItem> expanded = new ArrayList<>();
			for (AudioItem item : items)
			{
				if (isCancelled())
					return this;
				if (item.type != AudioItem.Type.LIST)
					expanded.add(item);
				else
				{
					try
					{
						expanded.addAll(readList(item));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						state = ExpanderState.FAILED;
						return this;
					}
				}
			}
			items.clear();
			items.addAll(expanded);
			if (!isCancelled())
				state = ExpanderState.LISTS_FETCHED;
			return this;
		} // expand()

		/**
		 * The entries of an .m3u list: each line that is not a comment is a track (an asset path
		 * or a URI), titled by the #EXTINF line before it, else by its file name.
		 */
		private List<AudioItem> readList(final AudioItem list) throws IOException
		{
			final InputStream in;
			if (list.isAsset())
			{
				if (assets == null)
					throw new IOException("No assets to read " + list.uri);
				in = assets.open(prefix != null && prefix.length() > 0 ? prefix + "/" + list.uri : list.uri);
			}
			else
			{
				final HttpURLConnection connection = (HttpURLConnection) new URL(list.uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() / 100 != 2)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + list.uri);
				in = connection.getInputStream();
			}
			final List<AudioItem> tracks = new ArrayList<>();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try
			{
				String trackTitle = null;
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
						trackTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						tracks.add(new AudioItem(line, trackTitle != null ? trackTitle : line.substring(line.lastIndexOf('/') + 1),
								"", defaultTrackType));
						trackTitle = null;
					}
				}
			}
			finally
			{
				reader.close();
			}
			return tracks;
		} // readList()

		/**
		 * The playlist of the items as they are now, whatever the state.
		 */
		Playlist build()
		{
			final Playlist playlist = new Playlist();
			playlist.playlistId = playlistId != null ? playlistId : prefix;
			playlist.title = title;
			playlist.prefix = prefix;
			playlist.folder = prefix;
			playlist.className = className;
			playlist.loadMode = mode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.filesAreInPartialUrls = filesAreInPartialUrls;
			playlist.urlPrefix = urlPrefix;
			playlist.urlSuffix = urlSuffix;
			playlist.defaultTrackType = defaultTrackType;
			playlist.items = new ArrayList<>(items);
			playlist.timestamp = System.currentTimeMillis();
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		} // build()

		/**
		 * The expanded playlist, or null unless every list was fetched.
		 */
		Playlist toPlaylist()
		{
			return state == ExpanderState.LISTS_FETCHED ? build() : null;
		} // toPlaylist()
	} // class PlaylistExpander


	private static byte[] readAll(final InputStream in) throws IOException
	{
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	} // readAll()
} // class Playlist
