package com.zaldebex.ahmed.alagamy;

/**
 * One entry of an AudioCacheMap: the cached file of a URI and the last known state of its row.
 */
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Set while the downloaded file is known to be on storage (see the activity's PlaylistSyncTask).
     */
    public boolean keep;
    /**
     * The name of the file in the cache directory, "" when none was given.
     */
    public String fileName = "";
    public State state = State.NONE;
    public boolean downloaded;
    public int progress;
    /**
     * Milliseconds into the track.
     */
    public int playbackPosition;

    /**
     * The one shared item that stands for a missing entry; it must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
