/*
 * Each start request enters the foreground with the shared audio cache notification before doing
 * any work. It then writes on the main thread inside onStartCommand and broadcasts SAVED or ERROR
 * with the filename. Finally it leaves the foreground and stops only its own startId. A file with
 * no registered map becomes an IOException, so it ends as ERROR just like a failed write.
 * notification is also used by AudioCacheUpdater, so both helpers post on the same channel.
 */
package com.obtato.bhs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered for a cache file (AudioCacheService.getCacheMap) to that file, in the
 * foreground, and answers with one local broadcast.
 */
public class AudioCacheSaver extends Service {

    static final String SAVED = "com.obtato.bhs.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR = "com.obtato.bhs.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.obtato.bhs.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first, before the map lookup or write, so the service is in the foreground before
        // any work starts.
        startForeground(NOTIFICATION_ID, notification(this));
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String answer = SAVED;
        try {
            if (map == null)
                throw new IOException("No cache map for " + file);
            map.write(this, file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            answer = ERROR;
        }
        Intent result = new Intent(answer);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Passing true also removes the notification before the service stops.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The notification of a helper that must run in the foreground, on the audio cache's channel. */
    static Notification notification(Service s) {
        // Notification channels exist only from API 26, so older versions skip creating one.
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    s.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(s, CHANNEL_ID)
                .setContentTitle(s.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
