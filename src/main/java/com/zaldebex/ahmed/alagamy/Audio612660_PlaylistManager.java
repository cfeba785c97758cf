package com.zaldebex.ahmed.alagamy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio612660_PlaylistManager extends IntentService
{
    /**
     * Shared prefix of the action and broadcast names; the extras use a different prefix without
     * Audio612660.
     */
    public static String getActionPrefix()
    {
        return "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.";
    } // getActionPrefix()

    /**
     * Static, so the playlist outlives this service; load and expand results are handed to
     * receivers through it.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } // getCurrentPlaylist()

    /**
     * Reads the persisted status, so it works from any component, even while the service is
     * stopped.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    } // isExpanding()

    static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	} // isLoadingOrExpanding()

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    } // isSavingOrExpanding()

    /**
     * A max age of 0 turns off the expiry check; without this extra, a load defaults to one day.
     */
    static Intent loadIntent(Context context, final String inFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio612660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inFilename);
		// Default values:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // loadIntent()


	/**
	 * The preferences name must match the one in saveStatus. valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN; // initial value

        SharedPreferences prefs = cw.getSharedPreferences(
                "com.example.player.Audio612660.PlaylistManager"
                , Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS
                    , PlaylistStatus.UNKNOWN.name())
            );
        return ret;
    } // readStatus()

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.action.CANCEL";

    private static final String RESULT_PLAYLIST_LOADED
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String RESULT_PLAYLIST_NOT_LOADED
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String RESULT_PLAYLIST_EXPANDED
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String RESULT_PLAYLIST_SAVED
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String RESULT_ERROR
            = "com.zaldebex.ahmed.alagamy.Audio612660.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.zaldebex.ahmed.alagamy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
    /**
     * 24 * 60 * 60 * 1000.
     */
    static final long DAY_MILLISECONDS = 86400000L;

    private static Playlist currentPlaylist;
	
	public Audio612660_PlaylistManager() {
		super("Audio612660_PlaylistManager");
	}

	/**
     * Status of the current load, expand or save task; also stored
     * in SharedPreferences by {@link #setStatus(PlaylistStatus)}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
	/**
     * Loads the playlist specified by <code>filename</code> into memory.
	 * Returns null if it could not be read, was cancelled, or is older
	 * than <code>MaxPlaylistAge</code> msecs (when that is positive).
	 */
	private Playlist loadPlaylist(final String filename
            , final long MaxPlaylistAge
    )
	{
		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can cancel a running load.
		storage = new Playlist.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Taken before loading, so a slow load does not age the playlist.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load returns null without a new status, for the caller to report; a
				// failed one counts as ERROR_LOADING.
				if (!storage.isCancelled() && storage.state != Playlist.PlaylistStorage.State.FAILED)
				{
					// Is it expired?
					final long playlistAge = now - storage.timestamp; // in msecs
					// Example: max age 86400000 and a timestamp 2 hours old give an age of
					// 7200000, which is fresh. A future timestamp gives a negative age, which
					// counts as expired whenever a max age is set.
					if (MaxPlaylistAge <= 0
							|| (playlistAge >= 0 && playlistAge <= MaxPlaylistAge)
                    )
					{
						// Then it's not expired:
						result = new Playlist(storage, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} // Playlist isn't expired
					else
					{
						setStatus(PlaylistStatus.STALE);
						// No result is issued.
					} // Playlist is expired
				} // if loaded without problems
				else if (storage.state == Playlist.PlaylistStorage.State.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
			catch (final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} // FileNotFoundException
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // IOException
		} // if storage is non-null
		return result;
	} // loadPlaylist()

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	} // setCurrentPlaylist()
	
	private void savePlaylist(final Playlist pl, final String filename)
	{
		// A null playlist, null filename or empty filename skips to ERROR_SAVING below.
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistStorage(pl);
			if (storage != null)
			{
				try
				{
					// The SAVED block is reached only if save throws nothing; an IOException falls
					// through to ERROR_SAVING.
					storage.save(this, filename);
					{
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} // saved without problems
				} // IOException possibly caught
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				} // IOException possibly caught
			} // if storage is non-null
			else
				return;
		} // if input is good
		// Reached on bad input or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* playlistId */);
	} // savePlaylist()


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any intent is handled, since every result is sent through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate()
	
	
	/**
	 * A save in progress is not cancelled and may finish; a pending or running load or expansion
	 * is told to stop.
	 */
	@Override
	public void onDestroy()
	{
		// Make sure that the threads, if running, stop soon,
		// so this object can be destroyed.

		if (this.status != PlaylistStatus.SAVING
                && (this.storage != null
				&& (	        this.storage.state == Playlist.PlaylistStorage.State.PENDING
				    ||   this.storage.state == Playlist.PlaylistStorage.State.RUNNING
				)
            )
		)
			this.storage.state = Playlist.PlaylistStorage.State.CANCELLED;

		if (this.expander != null
				&& (	        this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					||   this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING
				)
		)
			this.expander.cancel();

		super.onDestroy();
	} // onDestroy()
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
		    {
		       setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Without the extra, playlists older than one day count as stale.
		        final long MaxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                        , DAY_MILLISECONDS
                );
		        if (filename != null && !"".equals(filename))
		    	{
		        final Playlist loaded = loadPlaylist(filename, MaxPlaylistAge);
		        
                    // Report the result only if nothing was cancelled:
                    if (!cancelled
                            && (storage == null || !storage.isCancelled())
                            && (expander == null || !expander.isCancelled())
                    )
                    {
                        // currentPlaylist is set before the broadcast, so receivers can read it as
                        // soon as they get the ID.
                        if (loaded != null)
                        {
                           final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(RESULT_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist itself is handed over through currentPlaylist:
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } // if loaded non-null
                        else
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(RESULT_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            broadcastIntent.putExtra(EXTRA_STATUS
                                            , status.name()
                            );
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } // else playlist load was unsuccessful
                    } // if no problem
                    else
                    {
                        // Replaces any FRESH or STALE status set during the load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* playlistId */);
                    } // else cancelled
		    	} // if input is good
		    	else
                // No filename was specified.
		    	{
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null /* playlistId */);
		    	} // there was no filename
			    } // if action == ACTION_LOAD
			else if (ACTION_EXPAND.equals(action))
			{
				// We count on using the static playlist of this class.
				setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the playlist mid-task.
                final Playlist pl = currentPlaylist;
                if (pl != null)
                {
                    final String playlistId = pl.playlistId;
                    // Callers must pass all four array IDs: 0 is no valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces no save; a null one with the flag set reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING
							, DEFAULT_SAVE_AFTER_EXPANDING);
					Playlist newPlaylist = null;
					if (!cancelled)
                    {
                        // The items to add come from the string arrays
                        // whose IDs were passed in:
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in a field so a cancel request can reach it while expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(pl.playlistId
                                    , pl.title
                            );
                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander exp = expander;
                                // Copied so the new items are built with the same URL rules
                                // and default type as the source playlist.
                                exp.filesAreInPartialUrls = pl.filesAreInPartialUrls;
                                exp.urlSuffix = pl.urlSuffix;
                                exp.urlPrefix = pl.urlPrefix;
                                exp.defaultTrackType = pl.defaultTrackType;
								newPlaylist = exp
										.expand(files
												, titles
												, descriptions
												, trackTypes
                                ).toPlaylist();
                            }
                        } // if res is non-null
                    } // if not cancelled
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null
                                , playlistId
                        );
                        return;
                    } // else cancelled

                    // Checked even after expand returns: a cancel during expansion discards the
                    // result and skips the save.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* pathname */
                                , playlistId
                        );
                        return;
                    } // if expansion was cancelled

                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						// We send it to the caller:
					     final Intent broadcastIntent = new Intent();
                         broadcastIntent.setAction(RESULT_PLAYLIST_EXPANDED);
                          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the static playlist makes a later ACTION_SAVE write the
                        // expanded one.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID
                                , newPlaylist.playlistId);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        // The save reports its own result, PLAYLIST_SAVED or ERROR, after the
                        // EXPANDED broadcast.
                        if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
                    } // if Expand successful
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /* pathname */
                                , playlistId
                        );
                    } // expand unsuccessful
                } // if playlist is well-set
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* pathname */
                            , null /* playlistId */
                    );
                } // playlist not set
			} // if action == ACTION_EXPAND
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for valid input and overwrites it with
                // ERROR_SAVING otherwise.
                setStatus(PlaylistStatus.SAVING);
                // We count on using the static playlist of this class.
                savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
            } // if action == ACTION_SAVE
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
		} // if intent non-null
	} // onHandleIntent()


	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent waits in the
	 * worker queue. A cancel must act here to reach a task that is already running. cancelled
	 * stays true for the life of this instance.
	 */
	@Override
	public int onStartCommand(final Intent intent
            , final int flags
            , final int startId
    )
	{
		// Is this a request to cancel?
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (storage != null)
			{
				// Let's just tell storage to stop.
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			} // if
			if (expander != null)
			{
				expander.cancel();
			} // if

			// We must make sure this service will stop.
			stopSelf(); // ensures that the service will be destroyed
		} // if
		// ACTION_CANCEL is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand()


	/**
	 * Stores a PlaylistStatus instance to persistent memory,
	 * using SharedPreferences.
	 * @param key
	 * @param playlistStatus
	 */
	private void saveStatus(final String key
            , final PlaylistStatus playlistStatus
    )
	{
		SharedPreferences prefs = getSharedPreferences(
                "com.example.player.Audio612660.PlaylistManager"
                , Context.MODE_PRIVATE
        );
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, playlistStatus.name());
				// commit writes synchronously, so readStatus sees the new value right after this
				// returns.
				prefsEditor.commit();
			} // if prefsEditor is non-null
		} // if prefs is non-null
	} // saveStatus()


	/**
	 * Sets <code>status</code> to <code>newStatus</code>. Also, saves
	 * this fact to SharedPreferences.
	 * @param newStatus
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field serves this instance; the stored copy serves readStatus in other components.
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	} // setStatus()


	/**
	 * Broadcasts an error (via LocalBroadcastManager)
	 * that the load/expand/save task could not be carried out.
	 * <p>
	 * The current status is sent along with it.
	 * @param filename 
	 * @param playlistId
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(RESULT_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status tells receivers which stage failed and whether it was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME
                , filename
        );
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID
				, playlistId
		  );

		localBroadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastError()


	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(RESULT_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastPlaylistSaved()
} /// class Audio612660_PlaylistManager
