/*
 * Each start request runs in the foreground with AudioCacheSaver's notification under id 2, while
 * the saver uses id 1. The map already registered for the file is preferred, so an in-memory map
 * in use sees the change. Otherwise the file is read, and a missing file starts an empty map. The
 * key gets the path, downloaded true and state DOWNLOADED, then the whole map is written back.
 * SAVED or ERROR is broadcast before the service leaves the foreground and stops its startId.
 */
package com.obtato.bhs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks the key
 * downloaded at its path in that file's map (registered, or read from the file) and saves it.
 */
public class AudioCacheUpdater extends Service {

    static final String SAVED = "com.obtato.bhs.AudioCacheUpdater.broadcast.SAVED";
    static final String ERROR = "com.obtato.bhs.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obtato.bhs.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.obtato.bhs.extra.KEY";
    static final String EXTRA_PATH = "com.obtato.bhs.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.obtato.bhs.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.obtato.bhs.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(SAVED);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath runs first, so a different file the key held before is deleted in the
            // background. Each of these three setters notifies the map's statusListener when one
            // is set, which a freshly read or empty map does not have.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, file);
            // Path and autoplay extras are added only after a successful write. The autoplay flag
            // defaults to false, and the PendingIntent is passed through as received, or null when
            // absent.
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Only the action changes, so an ERROR broadcast carries just the key, added below,
            // and none of the success extras.
            result.setAction(ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
