/*
 * Each start request runs synchronously inside onStartCommand. The filename extra names the
 * private file to read, and the broadcast action reports LOADED, FILE_NOT_FOUND or ERROR. The
 * broadcast carries the filename back and echoes the caller's merge-and-delete flag, false when
 * absent, without acting on it here. Each request stops only its own startId and returns
 * START_NOT_STICKY, so the system does not recreate the service after a kill just to redeliver
 * nothing.
 */
package com.obtato.bhs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService.putCacheMap
 * and answers with one local broadcast.
 */
public class AudioCacheLoader extends Service {

    static final String LOADED = "com.obtato.bhs.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND = "com.obtato.bhs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR = "com.obtato.bhs.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.obtato.bhs.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.obtato.bhs.extra.MERGE_AND_DELETE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String answer = LOADED;
        try {
            AudioCacheService.putCacheMap(file, AudioCacheMap.read(this, file));
        } catch (FileNotFoundException e) {
            answer = FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException covers an unknown state name in the file, which
            // CacheItem.CacheState.valueOf rejects during read.
            answer = ERROR;
        }
        Intent result = new Intent(answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, file);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
