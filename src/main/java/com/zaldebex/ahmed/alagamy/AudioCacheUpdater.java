package com.zaldebex.ahmed.alagamy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the service's current one: the entry
 * KEY of the file named by AUDIO_CACHE_FILENAME gets PATH's file name and DOWNLOADED, and that file
 * is saved. Answers SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = "AudioCacheUpdater".hashCode();
    /**
     * Set by onDestroy; an update not yet saved then answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each start comes through startForegroundService, which must be answered this way.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses the published map of the file when there is one, so the service sees the change;
     * otherwise the file itself, or a new map when the file does not exist yet.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
        String toPath = intent.getStringExtra("com.example.app.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFileName(fromUri, new File(toPath).getName());
            cache.setDownloaded(fromUri, true);
            cache.setState(fromUri, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheSaver.write(this, filename, cache);
                result = "SAVED";
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
        }
        Intent answer = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
