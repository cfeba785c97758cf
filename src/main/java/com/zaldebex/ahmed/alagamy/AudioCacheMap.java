package com.zaldebex.ahmed.alagamy;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by URI, at most maxSize of them. Beyond that the least recently used entry
 * is dropped and its downloaded file deleted. Every member is synchronized, since the saver,
 * the updater and the playlist sync task use a map off the main thread.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Told of every state change; a new entry starts as NONE.
     */
    public AudioCacheInterface.StatusListener statusListener;
    /**
     * Told of the file deleted with each dropped entry.
     */
    public DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: every get moves the entry to the young end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * A file already gone counts as deleted.
     */
    private void dropped(final String fromUri, final CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            boolean deleted = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(fromUri, file.getPath(), deleted);
            }
        }
    }

    /**
     * Every setter creates the entry of a URI the map does not hold yet.
     */
    private CacheItem obtain(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * True when the entry is marked downloaded; whether its file still exists is not checked.
     */
    public synchronized boolean isCached(final String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * The live entry, or the shared CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(final String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getItemState(final String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized void setState(final String fromUri, final CacheItem.State state) {
        CacheItem item = obtain(fromUri);
        if (item.state != state) {
            item.state = state;
            AudioCacheInterface.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    }

    public synchronized void setProgress(final String fromUri, final int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setProgress(final String fromUri, final int progress, final CacheItem.State state) {
        obtain(fromUri).progress = progress;
        setState(fromUri, state);
    }

    public synchronized void setDownloaded(final String fromUri, final boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized void setKeep(final String fromUri, final boolean keep) {
        obtain(fromUri).keep = keep;
    }

    public synchronized void setPlaybackPosition(final String fromUri, final int ms) {
        obtain(fromUri).playbackPosition = ms;
    }

    public synchronized void setFileName(final String fromUri, final String fileName) {
        obtain(fromUri).fileName = fileName != null ? fileName : "";
    }

    public synchronized String getFileName(final String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The directory plus the entry's file name, or "" when it has no file name.
     */
    public synchronized String getCachePath(final String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * audio_cache in the public music folder, shared by every map.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache").getPath();
    }

    /**
     * The URI's last path segment with everything but letters, digits, '.', '-' and '_' turned
     * to '_', then a name-based UUID of the whole URI, then the extension (up to five letters or
     * digits). So one URI always gets the same name and two URIs never share one:
     * "http://h/My Song.mp3?x=1" gives "My_Song_&lt;uuid&gt;.mp3".
     */
    public String createFileName(final String fromUri) {
        String uri = fromUri != null ? fromUri : "";
        String path = uri;
        for (char stop : new char[] {'?', '#'}) {
            int p = path.indexOf(stop);
            if (p >= 0) {
                path = path.substring(0, p);
            }
        }
        String base = path.substring(path.lastIndexOf('/') + 1);
        String extension = "";
        int dot = base.lastIndexOf('.');
        if (dot >= 0 && base.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = base.substring(dot);
            base = base.substring(0, dot);
        }
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        String id = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return (base.length() > 0 ? base + "_" : "") + id + extension;
    }

    /**
     * Adds the entries of other that this map lacks; entries it holds already are kept as they are.
     */
    public void merge(final AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The cache file's content: one object per entry, least recently used first, e.g.
     * [{"uri":"http://h/a.mp3","fileName":"a_&lt;uuid&gt;.mp3","state":"DOWNLOADED","downloaded":true,
     * "keep":false,"progress":100,"playbackPosition":0}].
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            if (entry.getKey() != null) {
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("keep", item.keep)
                        .put("progress", item.progress)
                        .put("playbackPosition", item.playbackPosition));
            }
        }
        return array;
    }

    /**
     * Adds the entries written by toJson, telling no listener.
     */
    synchronized void putJson(final JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            item.state = CacheItem.State.valueOf(object.optString("state", CacheItem.State.NONE.name()));
            item.downloaded = object.optBoolean("downloaded");
            item.keep = object.optBoolean("keep");
            item.progress = object.optInt("progress");
            item.playbackPosition = object.optInt("playbackPosition");
            items.put(object.getString("uri"), item);
        }
    }
}
