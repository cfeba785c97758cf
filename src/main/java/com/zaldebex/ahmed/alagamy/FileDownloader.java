package com.zaldebex.ahmed.alagamy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING, then
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * CANCEL requests received and not yet reached by the worker, by URI. FIFO order makes a
     * CANCEL stop exactly the downloads of its URI requested before it: the running one and
     * those queued ahead of it, while a download requested later is handled after the CANCEL
     * has left this map.
     */
    private final Map<String, Integer> cancels = new HashMap<>();
    /**
     * Set by onDestroy, which cancels a running download.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL reaches a running download.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            countCancel(intent.getStringExtra(EXTRA_FROM_URI), 1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private synchronized void countCancel(final String fromUri, final int change) {
        Integer count = cancels.get(fromUri);
        int newCount = (count != null ? count : 0) + change;
        if (newCount > 0) {
            cancels.put(fromUri, newCount);
        }
        else {
            cancels.remove(fromUri);
        }
    }

    private synchronized boolean isCancelled(final String fromUri) {
        return destroyed || cancels.containsKey(fromUri);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download this CANCEL was meant for has been handled by now.
            countCancel(fromUri, -1);
            return;
        }
        if (isCancelled(fromUri)) {
            send(report(intent, "CANCELLED"));
            return;
        }
        send(report(intent, "DOWNLOADING"));
        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        File temp = new File(toPath + ".part");
        String error;
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an HTTP address");
            }
            connection = (HttpURLConnection) urlConnection;
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            error = refusal(connection, intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES"));
            if (error == null) {
                if (!copy(connection, temp, intent)) {
                    temp.delete();
                    send(report(intent, "CANCELLED"));
                    return;
                }
                if (temp.renameTo(new File(toPath))) {
                    send(report(intent, "DOWNLOADED"));
                    return;
                }
                error = "unable to write " + toPath;
            }
        }
        catch (IOException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        temp.delete();
        if (isCancelled(fromUri)) {
            send(report(intent, "CANCELLED"));
        }
        else {
            send(report(intent, "ERROR").putExtra("com.example.app.extra.ERROR_MESSAGE", "Unable to download " + fromUri + ": " + error));
        }
    }

    /**
     * Why the response must not be saved, or null: an HTTP code outside 2xx, or a content type
     * (parameters aside) that is in unacceptable.
     */
    private static String refusal(final HttpURLConnection connection, final ArrayList<String> unacceptable) throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            return "HTTP " + code + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "");
        }
        String contentType = connection.getContentType();
        if (contentType != null && unacceptable != null) {
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            for (String type : unacceptable) {
                if (mimeType.equalsIgnoreCase(type)) {
                    return "the server sent " + mimeType;
                }
            }
        }
        return null;
    }

    /**
     * Copies the response body to temp, reporting PROGRESS at most every half second. Returns
     * false as soon as the download is cancelled.
     */
    private boolean copy(final HttpURLConnection connection, final File temp, final Intent intent) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        send(report(intent, "PROGRESS")
                                .putExtra("com.example.app.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return !isCancelled(fromUri);
    }

    private static Intent report(final Intent request, final String name) {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
