/*
 * Runs as an Android service that keeps a map of cached audio items keyed by source URI, starts
 * helper services to download, load, save and update entries, and reports each change as a local
 * broadcast. Requests come in as start intents handled by onStartCommand or as direct calls from
 * bound clients. Helper results come back as local broadcasts to the four receivers registered in
 * onCreate. Shared state is currentCache with its currentFilename, plus a static table of maps
 * keyed by filename, filled before a save starts and read when a load completes. Each download
 * handed off raises a foreground counter; each terminal result lowers it, saving a dirty map and
 * leaving the foreground at zero.
 */
package com.zaldebex.ahmed.alagamy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most item methods forward to currentCache and return a neutral value ("", false,
 * CacheItem.empty()) when it is null, which happens after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Used both for the channel created in onCreate and for the notification builder, so the two
     * must stay equal or the notification lands on no channel on Android O and later.
     */
    static final String NOTIFY_CHANNEL_ID = "audio_cache";
    /**
     * Empty means no named cache. SAVE_CACHE and LOAD_CACHE fall back to it when their FILENAME
     * extra is empty, and downloader broadcasts are matched against it.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheInterface.StatusListener statusListener;
    /**
     * A load to run once the current save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and startLoader clears it when it starts that file itself.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the cache file whose save is in flight; startSaver refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight; startLoader skips a repeat request for it,
     * and loader results for other names are ignored.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs already handed to FileDownloader; created lazily and set back to null once emptied, so
     * null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last confirmed save; isDirty compares it with lastUpdateTime, e.g. an update at
     * 5000 after a save at 4000 counts as dirty.
     */
    private long lastCacheTime;
    /**
     * Stamped by itemListener on every status change and by the loader receiver after a load or
     * merge.
     */
    private long lastUpdateTime;
    /**
     * Number of downloads that put the service in the foreground and have not yet reported a
     * terminal result; clamped at zero when it is lowered.
     */
    private int foregroundCount;

    /**
     * Turns a map's deletion result into a DELETED broadcast or an error broadcast naming the
     * path; attached to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Replaced in onCreate when it is null or the EMPTY sentinel, swapped by switchCache and the
     * merge path, and set to null in onDestroy.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Static, so the table outlives a single service instance within the process; created lazily
     * by putCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground so that every terminal download result can lower it by
        // one.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size argument given to every AudioCacheMap created in this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * A null or empty filename changes nothing; a null cache removes the entry instead of storing
     * it.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if (filename !=  null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag for the name from private preferences; an empty name gives false
     * without a read, and filename must not be null since length() is called on it.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean res = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                res = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return res;
    }

    /**
     * Publishes the map under filename before the saver starts so it can be looked up by name; a
     * request for the name already being saved is dropped until that save reports back.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            savingFilename = filename;
            // startForegroundService is used so the saver may be started while the app is in the
            // background on Android O and later.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been published, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap res = null;
        if (filename !=  null && filename.length() > 0 && caches != null) {
            res = caches.get(filename);
        }
        return res;
    }

    /**
     * apply() writes the flag asynchronously; a later isMarkedNotFound in this process still sees
     * it because SharedPreferences updates its in-memory copy at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename only when a status change came after the last confirmed save.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent by download() when the file is already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // True when items changed after the cache was last saved.
    private boolean isDirty() {
        return lastUpdateTime > lastCacheTime;
    }

    /**
     * Built once and reused, so the content text and progress set for one download stay on the
     * builder until the next caller overwrites them; download() resets the text to "" each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFY_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps each URI once, so a DOWNLOADING broadcast for an already queued URI adds
     * nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Each receiver is registered only when its field is null, so a second onCreate on the same
     * instance cannot register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW with no lights, vibration, badge or lock-screen display keeps the
            // download notification silent.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFY_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY sentinel is replaced by a real map so later setState and setProgress calls
        // have somewhere to write.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Without this listener status changes would neither stamp lastUpdateTime nor be
        // broadcast, and isDirty would never become true.
        currentCache.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Registering the receiver also means the saving name starts empty, so the first
            // startSaver call is never refused.
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset so a stale name cannot block the first save of this instance.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset so a stale name cannot block the first load of this instance.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM run no code, and START_NOT_STICKY keeps
     * the system from restarting the service with no intent after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Example: no FILENAME extra and currentFilename "a" saves "a"; with both empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true and no status change since the last confirmed save, no
            // save is started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name and the name already
            // loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // Passed through download() to FileDownloader and fired by the receivers when the
            // finished download asks for autoplay.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no helper result can change state during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared, since startSaver reads the map passed to it; a
        // started save reports back to receivers that are already gone.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            // Detaching the listeners keeps a map that stays in the static table from calling back
            // into this destroyed service.
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Saves the current map under the given name; a null or empty name or a save already running
     * for it does nothing.
     */
    void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Progress and state calls are dropped silently when no map is current.
     */
    public void setProgress(final String fromUri, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void setProgressState(final String fromUri, final int progress, final CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress, state);
        }
    }

    public void setState(final String fromUri, final CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    /**
     * Tells listeners the file at toPath now holds the content of fromUri.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is published under filename, a fresh map is created, published and a load for it
     * started; otherwise the published map is adopted, first absorbing the entries of the current
     * map when pending is true. currentFilename follows the switch in both cases.
     */
    void switchCache(final String filename, final boolean pending) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.statusListener = itemListener;
            AudioCacheService.putCache(filename, currentCache);
            // When this name is already loading, startLoader skips it, so a switch during a load
            // does not start a second loader.
            startLoader(filename);
        }
        else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = itemListener;
            if (pending && currentCache != null && newCache != currentCache) {
                // Entries of the outgoing map are merged into the one being adopted so items
                // changed during the load are kept.
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Detaches this service's listeners from the map of filename, as onDestroy does; the map stays
     * published for its pending save.
     */
    void closeCache(final String filename) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false when there is no cache, the URI is empty, or storage is
     * unavailable. The notification is shown and foregroundCount raised only for a download handed
     * to FileDownloader, whose terminal result lowers it again.
     */
    public boolean download(String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        Intent intent;
        Notification notification;
        // A URI still in pendingDownloads is reported as accepted without a second download or
        // notification.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a cached entry whose file still exists is marked READY and
            // announced; if the file is gone the code falls through and downloads again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getCachePath(fromUri);
                File downFile = new File(toPath);
                if (downFile.exists()) {
                    currentCache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raises foregroundCount; the matching decrement happens in a receiver when
                // FileDownloader or AudioCacheUpdater reports an end.
                showForegroundNotification(notification);
                currentCache.setState(fromUri, CacheItem.State.QUEUED);
                File directory = new File(currentCache.getDirectory());
                // The return value of mkdirs is not checked; a directory that already exists is
                // fine.
                directory.mkdirs();
                String filename = currentCache.createFileName(fromUri);
                // The generated name is stored before the intent is built so getCachePath below
                // returns the final target path.
                currentCache.setFileName(fromUri, filename);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", currentCache.getCachePath(fromUri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver tell whether a result belongs to the map that was
                // current when the download started.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.app.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                // A response typed text/html is listed as unacceptable, so an HTML page is not
                // saved as audio.
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                startService(intent);
                // Added after startService; the URI stays pending until a DOWNLOADED, CANCELLED or
                // ERROR result, or an updater result, removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: keeps an existing file and does not autoplay.
     */
    public boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns "" when no map is current.
     */
    public String getCacheDirectory() {
        String dir = "";
        if (currentCache != null) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }

    /**
     * Sent both by mapListener and by deleteCached after a successful file deletion.
     */
    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setDownloaded(final String fromUri, final boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public void setKeep(final String fromUri, final boolean keep) {
        if (currentCache != null) {
            currentCache.setKeep(fromUri, keep);
        }
    }

    public void setPlaybackPosition(final String fromUri, final int ms) {
        if (currentCache != null) {
            currentCache.setPlaybackPosition(fromUri, ms);
        }
    }

    /**
     * A null or empty name, or the name already loading, is ignored; the started load reports back
     * to AudioCacheLoaderReceiver.
     */
    void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent;
            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A deferred load for this name is now running, so it is cleared to keep the saver
            // receiver from starting it again.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Returns false for no map, an empty URI, missing storage or an uncached URI; otherwise true,
     * even before an asynchronous delete has finished or when the cache path is empty.
     */
    public boolean deleteCached(final String fromUri) {
        final FileDeleteTask fileDeleteTask;
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!StorageUtils.isStorageAvailable()) {
            return false;
        }
        if (!currentCache.isCached(fromUri)) {
            return false;
        }
        final String toPath = currentCache.getCachePath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            if (new File(toPath).exists()) {
                // The delete runs off the calling thread; only a successful result clears the
                // downloaded flag, sets READY and broadcasts, while a failure leaves the item as
                // it was and sends an error.
                fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onFinished(boolean deleted) {
                        if (deleted) {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.State.READY);
                            broadcastDeleted(fromUri, toPath);
                        }
                        else {
                            broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });
                fileDeleteTask.execute(toPath);
            }
            else {
                // The file is already gone, so the item is reset at once with no broadcast.
                currentCache.setDownloaded(fromUri, false);
                currentCache.setState(fromUri, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() when no map is current, so callers need no null check.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Answers from hasItem on the current map and gives false when no map is current.
     */
    public boolean isDownloaded(String fromUri) {

        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }
        else {
            return false;
        }
    }

    public boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        else {
            return false;
        }
    }

    public String getCachePath(final String fromUri) {
        String toPath = "";
        if (currentCache != null) {
            toPath = currentCache.getCachePath(fromUri);
        }
        return toPath;
    }

    /**
     * Joins the current cache directory with the given name.
     */
    public String getCachedFilePath(final String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public String getFileName(final String fromUri) {
        String filename;
        if (currentCache != null) {
            filename = currentCache.getFileName(fromUri);
        }
        else {
            filename = "";
        }
        return filename;
    }

    /**
     * Sent once a load for filename has been taken into the current map.
     */
    void broadcastLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletions, with the URI in FILE and a localized message.
     */
    void broadcastErrorMessage(final String filename, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Null-safe because pendingDownloads is set to null whenever it empties.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Each state change of an item in the attached map stamps lastUpdateTime, which makes isDirty
     * true until the next confirmed save, then broadcasts the state name and URI and forwards to
     * statusListener when one is set.
     */
    private AudioCacheInterface.StatusListener itemListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State state) {
            Intent intent;
            lastUpdateTime = System.currentTimeMillis();
            intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", state.name());
            intent.putExtra("com.example.app.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Handles saver results only for the name in savingFilename; each outcome clears that name and
     * starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Set only on a confirmed save, so a cancelled or failed save leaves the map
                    // dirty and due for the next saveIfChanged.
                    lastCacheTime = System.currentTimeMillis();
                    Intent outIntent;
                    outIntent = new Intent();
                    outIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.example.app.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    savingFilename = "";
                    // The deferred load starts only after the save ends, so a save and a load
                    // never run at the same time from this receiver.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; a plain load is taken only for the current filename, while a merge
     * load folds another cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Marks a load whose content should be folded into the current map and whose
                    // file is then removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    boolean processed = false;
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop its file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Uses the map published under filename; with none published nothing
                            // happens and no broadcast is sent.
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = itemListener;
                                if (newCache != currentCache && currentCache != null) {
                                    newCache.merge(currentCache);
                                }
                                currentCache = newCache;
                                // The merged map is republished under the current filename, which
                                // keeps the current name while taking the loaded entries.
                                AudioCacheService.putCache(currentFilename, currentCache);
                                final File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean deleted) {
                                        }
                                    });
                                    // The delete result is not checked; the flag and table removal
                                    // below happen either way.
                                    fileDeleteTask.execute(cacheFilePath);
                                }
                                // Flags the merged file so isMarkedNotFound reports it as gone
                                // from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename !=  null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamped so the merged map counts as dirty and is saved by the
                                // next saveIfChanged; processed stays false here, so
                                // loadingFilename is left unchanged.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load for any name other than currentFilename is ignored and
                        // loadingFilename stays set.
                        if (filename.equals(currentFilename)) {
                            processed = true;
                            // Since loadingFilename still equals filename here, switchCache cannot
                            // start a second load if no map was published.
                            switchCache(filename, true);
                        }
                    }
                    if (processed) {
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the switch so the same name can be loaded again
                        // later.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        // Only a cancel for the name being loaded is reported and frees the loader
                        // slot.
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode a missing file is only flagged; no error broadcast is sent and
                    // loadingFilename is kept.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader results into the current map; a result is used when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the current map already holds the URI, and
     * ignored otherwise.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean filenamesMatch = false;
            // filenamesMatch stays false when the extra is missing, so such results rely on the
            // hasItem check alone.
            String audioCacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                filenamesMatch = true;
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenamesMatch && !currentCache.hasItem(fromUri)) {
                    }
                    else {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // Adding here also covers downloads started elsewhere, so later results
                        // for them lower the counter.
                        addPendingDownload(fromUri);
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            }
            // An action matches at most one branch, so the plain if here and the else-if chain
            // that follows behave like one chain.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean processed = false;
                    if (!filenamesMatch && !currentCache.hasItem(fromUri)) {
                    }
                    else {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The downloaded flag is set before the state so a listener reacting to
                        // DOWNLOADED already sees the flag.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // processed decides whether this result lowers foregroundCount; it must be
                        // read before the URI is removed from pendingDownloads below.
                        if (filenamesMatch || isPending(fromUri)) {
                            processed = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (processed) {
                            --foregroundCount;
                            // Example: two downloads give a count of 2; the first result brings it
                            // to 1 and stays in the foreground, the second reaches 0, saves a
                            // dirty map and removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map accepted the result, since the owning cache
                    // file is different from currentFilename.
                    if (!filenamesMatch) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the original extras first so the named extras set next
                                // take precedence.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.example.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.app.extra.PATH", toPath);
                            // startForegroundService lets the updater run while the app is in the
                            // background; its result comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenamesMatch && !currentCache.hasItem(fromUri)) {
                    }
                    else {
                        long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        }
                        String filename;
                        // Takes the last path segment for the notification text, e.g.
                        // "/x/y/song.mp3" gives "song.mp3" and "a\b.mp3" gives "b.mp3"; a path
                        // with neither separator is used whole.
                        if (toPath.length() > 0) {
                            int p = toPath.lastIndexOf('/');
                            if (p < 0) {
                                p = toPath.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                filename = toPath.substring(p + 1);
                            }
                            else {
                                filename = toPath;
                            }
                        }
                        else {
                            filename = "";
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenamesMatch && !currentCache.hasItem(fromUri)) {
                    } else {
                        boolean processed = false;
                        // The item state is set even when the URI was not pending, so listeners
                        // always learn of the cancel.
                        currentCache.setState(fromUri, CacheItem.State.CANCELLED);
                        if (filenamesMatch || isPending(fromUri)) {
                            processed = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (processed) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenamesMatch && !currentCache.hasItem(fromUri)) {
                    } else {
                        currentCache.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outIntent;
                            outIntent = new Intent();
                            outIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.example.app.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean processed = false;
                        // The counter is lowered only for results tied to the current file or a
                        // pending URI, matching the raise in download().
                        if (filenamesMatch || isPending(fromUri)) {
                            processed = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (processed) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file; only URIs
     * still pending lower foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    // Autoplay fires when the saved intent asks for it, whether or not the URI was
                    // pending here.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // A pending URI is removed and ends its foreground share; one that is not
                    // pending is only announced as downloaded.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel frees the pending slot and foreground share without any broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An updater error is handled like a cancel: the pending slot and foreground
                    // share are released and no error is broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
