package com.zaldebex.ahmed.alagamy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the cache file named by the FILENAME extra into a new AudioCacheMap, publishes it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the same
 * FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";
    /**
     * Set by onDestroy; a map read but not yet published then answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A new default-size map holding the entries of the file written by AudioCacheSaver.write.
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        }
        finally {
            in.close();
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.putJson(new JSONArray(new String(bytes, Charset.forName("UTF-8"))));
        return cache;
    }
}
