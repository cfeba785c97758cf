package com.zaldebex.ahmed.alagamy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes the map published under the FILENAME extra (AudioCacheService.putCache) to that file in
 * the app's files directory and answers SAVED, CANCELLED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    private static final int NOTIFICATION_ID = "AudioCacheSaver".hashCode();
    /**
     * Set by onDestroy; a save not yet written then answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each start comes through startForegroundService, which must be answered this way.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
            }
        }
        Intent answer = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes a temporary file beside filename and renames it over filename only once it is
     * complete, so a failed save leaves the previous file whole.
     */
    static void write(final Context context, final String filename, final AudioCacheMap cache) throws IOException, JSONException {
        byte[] bytes = cache.toJson().toString().getBytes(Charset.forName("UTF-8"));
        File file = new File(context.getFilesDir(), filename);
        File temp = File.createTempFile("audio_cache", ".tmp", context.getFilesDir());
        boolean renamed = false;
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
                out.getFD().sync();
            }
            finally {
                out.close();
            }
            renamed = temp.renameTo(file);
        }
        finally {
            if (!renamed) {
                temp.delete();
            }
        }
        if (!renamed) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * The foreground notification of the saver and the updater, on the cache service's channel.
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFY_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
