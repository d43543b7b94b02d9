/*
 * Handles each start request on its own thread: it opens the item's sound from assets, from the
 * audio cache or over HTTP, and copies it into the public Ringtones, Notifications or Alarms
 * directory. It then replaces any MediaStore row for that file with a new one flagged for the
 * type, and makes it the system default for that type. The outcome is reported by a local
 * broadcast, and the service stops itself for that start id.
 */
package com.obtato.bhs;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started service that sets a playlist item as the ringtone, notification sound or alarm sound:
 * copies its sound to shared storage, registers the copy in MediaStore, makes it the default for
 * the type, then broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends Service {
    /**
     * Prefix for both the intent extras read here and the result broadcast actions.
     */
    private static final String PREFIX = "com.obtato.bhs.SetRingtoneService.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread, and this work does disk and network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
                boolean set = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                Intent answer = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
                answer.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(answer);
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // overlapping requests each get to finish.
                stopSelf(startId);
            }
        }).start();
        // The service is not restarted with this intent if the process is killed.
        return START_NOT_STICKY;
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        // Any type other than TYPE_RINGTONE or TYPE_NOTIFICATION, TYPE_ALARM included, goes to
        // Alarms with IS_ALARM.
        String directory = Environment.DIRECTORY_ALARMS;
        String typeColumn = MediaStore.Audio.Media.IS_ALARM;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        try {
            // The copy is named after the URL's last path segment, so an earlier file with the
            // same name is overwritten.
            String name = Uri.parse(item.url).getLastPathSegment();
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            dir.mkdirs();
            try (InputStream in = openSound(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Example: "Bell.MP3" gives "mp3". With no dot, lastIndexOf returns -1, so the whole
            // name is used.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(typeColumn, true);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A sound set before from the same file is registered again, not twice.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "sounds" with url "bell.mp3" opens the asset "sounds/bell.mp3"; a
            // null or empty folder uses the url alone.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // A copy the audio cache reports as cached is read from disk instead of downloading again.
        if (map != null && map.isCached(item.url)) {
            return new FileInputStream(map.getPath(item.url));
        }
        // Otherwise the sound is downloaded with 15 s timeouts; setSound's try-with-resources
        // closes the stream.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }
}
