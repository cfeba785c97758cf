package com.zaldebex.ahmed.alagamy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: asset items from the app's assets (in the
 * playlist's folder), downloaded items from their cached file, others from their URI
 * (streaming). Every change is broadcast locally for the screen's controls.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.zaldebex.ahmed.alagamy.audio.action.";
	private static final String BROADCAST_PREFIX = "com.zaldebex.ahmed.alagamy.broadcast.";
	private static final String EXTRA_PREFIX = "com.zaldebex.ahmed.alagamy.extra.";
	/**
	 * The app's shared cache file, which the screen opens in the cache service.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running instance, for the playlist manager's reports.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next track starts, in milliseconds; 0 starts it at its beginning, or at its stored
	 * position when continuePlayback is set.
	 */
	int startPosition;
	private boolean continuePlayback = true;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	private String nowPlayingText = "";
	/**
	 * A PLAY for a playlist the service does not hold waits here until the manager has loaded it.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private final Handler handler = new Handler(Looper.getMainLooper());


	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	} // onCreate()


	@Override
	public void onDestroy()
	{
		stop();
		if (instance == this)
			instance = null;
		super.onDestroy();
	} // onDestroy()


	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	} // onBind()


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
			{
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				try
				{
					if (loadIntent != null)
						loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index)))
				resume();
			else if (playlist != null)
				play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
		}
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.previous() != -1)
				play(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.next(Playlist.Advance.MANUAL) != -1)
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	} // onStartCommand()


	/**
	 * Reported by the playlist manager (on its thread) for every playlist it loads; plays a
	 * waiting track of that playlist.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null && loaded != null)
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.playPending(loaded);
				}
			});
	} // onPlaylistLoaded()


	/**
	 * As onPlaylistLoaded, for an expansion; a playlist that lacks the waiting track leaves it
	 * waiting.
	 */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	} // onPlaylistExpanded()


	private void playPending(final Playlist loaded)
	{
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)
				&& loaded.isValidIndex(pendingTrackIndex))
		{
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingTrackIndex);
		}
	} // playPending()


	/**
	 * Starts the item at index; a file that cannot be opened stops the player and is reported
	 * as an ERROR broadcast.
	 */
	private void play(final int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
		try
		{
			final String cachedPath = getCachedPath(currentItem);
			streaming = false;
			if (cachedPath != null)
				player.setDataSource(cachedPath);
			else if (currentItem.isAsset())
			{
				final String folder = playlist.folder;
				final AssetFileDescriptor afd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				streaming = true;
				player.setDataSource(this, Uri.parse(currentItem.uri));
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail(currentItem);
		}
	} // play()


	/**
	 * The downloaded file of item in the app's cache, or null when it has none.
	 */
	static String getCachedPath(final AudioItem item)
	{
		final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		if (cache != null && item.uri != null && cache.isCached(item.uri))
		{
			final String path = cache.getCachePath(item.uri);
			if (path != null && path.length() > 0 && new File(path).exists())
				return path;
		}
		return null;
	} // getCachedPath()


	/**
	 * Stops first, then reports, so the screen shows the message rather than the stopped title.
	 */
	private void fail(final AudioItem item)
	{
		stop();
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
				getString(R.string.error_playing, item.title != null && item.title.length() > 0 ? item.title : item.uri)));
	} // fail()


	@Override
	public void onPrepared(final MediaPlayer mp)
	{
		int position = startPosition;
		if (position <= 0 && continuePlayback)
		{
			final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			if (cache != null && cache.hasItem(currentItem.uri))
				position = cache.getItem(currentItem.uri).playbackPosition;
		}
		startPosition = 0;
		if (position > 0 && position < mp.getDuration())
			mp.seekTo(position);
		mp.start();
		setState(State.Playing);
	} // onPrepared()


	/**
	 * The end of a track advances by the repeat mode; OFF stops after the last track.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp)
	{
		storePosition(0);
		releasePlayer();
		final int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
		if (next == -1)
			stop();
		else
			play(next);
	} // onCompletion()


	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra)
	{
		// A player in its error state is asked nothing more.
		releasePlayer();
		fail(currentItem);
		return true;
	} // onError()


	private void resume()
	{
		if (player != null && state == State.Paused)
		{
			player.start();
			setState(State.Playing);
		}
	} // resume()


	private void pause()
	{
		if (player != null && state == State.Playing)
		{
			player.pause();
			storePosition(player.getCurrentPosition());
			setState(State.Paused);
		}
	} // pause()


	private void stop()
	{
		if (isPrepared())
			storePosition(player.getCurrentPosition());
		releasePlayer();
		if (state != State.Stopped)
			setState(State.Stopped);
	} // stop()


	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	} // releasePlayer()


	/**
	 * Keeps the position of the current track in the app's cache, for items that it holds.
	 */
	private void storePosition(final int position)
	{
		final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		if (cache != null && currentItem != null && cache.hasItem(currentItem.uri))
			cache.setPlaybackPosition(currentItem.uri, position);
	} // storePosition()


	private void setState(final State newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
	} // setState()


	private void broadcast(final Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	} // broadcast()


	void seekTo(final int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	} // seekTo()


	void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
	} // setPlaylist()


	Playlist getPlaylist()
	{
		return playlist;
	} // getPlaylist()


	void setContinuePlayback(final boolean continuePlayback)
	{
		this.continuePlayback = continuePlayback;
	} // setContinuePlayback()


	void setRepeatMode(final Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	} // setRepeatMode()


	Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	} // getRepeatMode()


	Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	} // getShuffleMode()


	State getState()
	{
		return state;
	} // getState()


	/**
	 * Prepared: playing or paused, so duration and position can be asked.
	 */
	boolean isPrepared()
	{
		return player != null && (state == State.Playing || state == State.Paused);
	} // isPrepared()


	boolean isPlaying()
	{
		return state == State.Playing;
	} // isPlaying()


	boolean isPaused()
	{
		return state == State.Paused;
	} // isPaused()


	boolean isStopped()
	{
		return state == State.Stopped;
	} // isStopped()


	/**
	 * The current track comes from a URI rather than from the assets or the cache.
	 */
	boolean isStreaming()
	{
		return streaming;
	} // isStreaming()


	/**
	 * In milliseconds, -1 unless prepared.
	 */
	int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	} // getDuration()


	/**
	 * In milliseconds, -1 unless prepared.
	 */
	int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	} // getCurrentPosition()


	String getNowPlayingText()
	{
		return nowPlayingText;
	} // getNowPlayingText()


	AudioItem getCurrentItem()
	{
		return currentItem;
	} // getCurrentItem()


	String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	} // getPlayAction()


	String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	} // getPauseAction()


	String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	} // getStopAction()


	String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	} // getPreviousAction()


	String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	} // getNextAction()
} // class AudioService
