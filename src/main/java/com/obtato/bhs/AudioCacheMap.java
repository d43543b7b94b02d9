/*
 * Holds one CacheItem per URI in a HashMap guarded by this map's own monitor. getItem and merge
 * copy entries in and out, so no caller holds a live entry. Each setter creates the entry on
 * demand, changes one field under the lock, then tells statusListener the current state outside
 * the lock. setPath also deletes the file the entry held before in the background and reports to
 * mapListener. read and write turn the whole map into one JSON object in private app storage, and
 * getPath maps stored paths into the audio_cache cache directory.
 */
package com.obtato.bhs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache entries of one cache file, keyed by URI. Thread-safe: the helper services
 * reach the same map through AudioCacheService.getCacheMap.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * Static and mutable, so anything written to EMPTY is seen by every holder of it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheControl.StatusListener statusListener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener l) {
        mapListener = l;
    }

    /**
     * Copies other's entries under other's lock, then applies them under this lock, so the two
     * locks are never held together. Entries from other replace this map's entries with the same
     * URI, while keys found only here stay. For example, if this holds u→{path p, downloaded true}
     * and other holds u→{path null, state DOWNLOADING}, the result is u→{path p, downloaded true,
     * state DOWNLOADING}. No listener is notified.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                newer.put(e.getKey(), copy(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem older = items.get(e.getKey());
                // An entry without a file says nothing about the cached copy, so the older one is kept.
                if (older != null && isEmpty(e.getValue().path)) {
                    e.getValue().path = older.path;
                    e.getValue().downloaded = older.downloaded;
                }
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The field changes under the lock, and changed runs after the lock is released, so the
     * listener is never called while this monitor is held.
     */
    public void setStatus(String uri, CacheItem.CacheState s) {
        synchronized (this) {
            entry(uri).state = s;
        }
        changed(uri);
    }

    /**
     * A URI with no entry reports NONE and is not added to the map.
     */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            entry(uri).downloaded = downloaded;
        }
        changed(uri);
    }

    public void setPosition(String uri, int ms) {
        synchronized (this) {
            // position is kept as given, in milliseconds, with no range check.
            entry(uri).position = ms;
        }
        changed(uri);
    }

    /** A file the entry held before, other than the new one, is no longer reachable: it is deleted. */
    public void setPath(final String uri, String path) {
        final String old;
        synchronized (this) {
            CacheItem item = entry(uri);
            old = item.path;
            item.path = path;
        }
        changed(uri);
        // Deletes only when the old path is non-empty, differs from the new one and still exists
        // on disk. Setting the same path again, or replacing a null path, deletes nothing. The
        // result goes, with the old path, to whichever mapListener is set when the task finishes.
        if (!isEmpty(old) && !old.equals(path) && new File(old).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    MapListener l = mapListener;
                    if (l != null)
                        l.onDeleteResult(uri, old, deleted);
                }
            }).execute(old);
        }
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns a copy, so editing the result does not change the map. An unknown URI gets a
        // fresh CacheItem that is not stored.
        return item != null ? copy(item) : new CacheItem();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Needs both the downloaded flag and a non-empty path; an entry marked downloaded but with
        // no path counts as not cached.
        return item != null && item.downloaded && !isEmpty(item.path);
    }

    /** A URI in the map gives its entry's file; any other key is taken as a stored path. */
    public String getPath(String key) {
        String path;
        synchronized (this) {
            CacheItem item = items.get(key);
            path = item != null ? item.path : key;
        }
        if (isEmpty(path) || path.contains("://"))
            return "";
        // Only the stored file's name is kept and joined to getDirectory, so a path saved under
        // another directory still resolves into audio_cache. For example, path /old/dir/abc gives
        // <cacheDir>/audio_cache/abc, while an empty path or one containing "://" gives "".
        return new File(getDirectory(), new File(path).getName()).getPath();
    }

    public String getDirectory() {
        return new File(CachePrefs.context.getCacheDir(), "audio_cache").getPath();
    }

    public String generatePath(String uri) {
        // Each call makes a fresh random UUID name, so two calls for the same URI give different
        // paths.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    /** Reads a map saved by write from the app's private file. */
    static AudioCacheMap read(Context c, String file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        // The whole file is buffered before parsing. Each top-level key becomes a URI, and missing
        // fields fall back to false, a null path, NONE and 0.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.downloaded = o.optBoolean("downloaded");
            item.path = o.optString("path", null);
            // An unrecognised state name makes valueOf throw IllegalArgumentException out of read.
            item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
            item.position = o.optInt("position");
            map.items.put(uri, item);
        }
        return map;
    }

    /** Saves the map as UTF-8 JSON, {uri: {"downloaded","path","state","position"}}, in the app's private file. */
    void write(Context c, String file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("downloaded", item.downloaded);
                // A null path stores no "path" key, because JSONObject.put with a null value
                // removes the name; read then falls back to null.
                o.put("path", item.path);
                o.put("state", item.state.name());
                o.put("position", item.position);
                json.put(e.getKey(), o);
            }
        }
        // MODE_PRIVATE replaces any earlier content. The JSON is built under the lock but written
        // after it is released, so file I/O does not block other users of the map.
        try (OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Callers must already hold the lock. An unknown URI gets an empty CacheItem inserted, so
     * every setter leaves its URI present in the map.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        // The listener is read once into a local, so a concurrent change to null between the check
        // and the call cannot cause a call on null. getStatus takes the lock again to read the
        // state.
        AudioCacheControl.StatusListener l = statusListener;
        if (l != null)
            l.onStatusChanged(uri, getStatus(uri));
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.downloaded = item.downloaded;
        c.path = item.path;
        c.state = item.state;
        c.position = item.position;
        return c;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
