package com.obtato.bhs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prepended to the extra names and to both broadcast actions, RINGTONE_SET and ERROR.
     */
    private static final String PREFIX = "com.obtato.bhs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    /** Stands in for the device's media store, which takes files by their path (DATA). */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself and the test reaches it
         * only through the class; it persists across tests until listen clears it.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row's 1-based position, so the third insert returns .../3, which
            // getType maps back to index 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * delete, query and update do nothing, since the tests only read back the inserted rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void listen() {
        // Cleared here so row counts and lastInsert see only this test's inserts.
        MediaStandIn.rows.clear();
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Lets intents that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service for the item and returns its one answer. */
    private String set(String url, String folder, int type) throws Exception {
        AudioItem item = new AudioItem();
        item.title = "Quiet";
        item.url = url;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Cleared so an answer from an earlier call cannot satisfy this one.
        answers.clear();
        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits up to 500 passes of 20 ms, about 10 seconds; each idle delivers pending
        // main-looper work such as the local broadcast, and the sleep gives time to any work on
        // other threads.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is required, and the service must have stopped itself.
        assertEquals(1, answers.size());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return answers.get(0);
    }

    private static ContentValues lastInsert() {
        return MediaStandIn.rows.get(MediaStandIn.rows.size() - 1);
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsEachSoundTypeFromAnAsset() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", set("silence1.wav", "audio", types[i]));
            // The expected copy sits in the public directory for the type and keeps the asset's
            // file name.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "silence1.wav");
            assertArrayEquals(asset("audio/silence1.wav"), Files.readAllBytes(copy.toPath()));
            ContentValues values = lastInsert();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Quiet", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(Boolean.TRUE, values.getAsBoolean(flags[i]));
            // DATA, TITLE, MIME_TYPE and the single flag for this type make four.
            assertEquals(4, values.size()); // only the flag of its type
            // rows is not cleared between iterations, so the default for the first type points at
            // id 1, the second at 2 and the third at 3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStandIn.rows.size()),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void takesARemoteSoundFromTheAudioCacheElseDownloadsIt() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        // Port 0 picks a free port; the handler answers every path with the same five bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/beep.mp3";
        // The copy is named after the last path segment of the URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "beep.mp3");
        try {
            assertEquals(PREFIX + "RINGTONE_SET", set(url, "audio", RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        assertEquals("audio/mpeg", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // The second run uses the same URL after the server is stopped, so a download would fail;
        // getting RINGTONE_SET and the three cached bytes shows the cache entry was used.
        CachePrefs.init(app);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, "cached.mp3");
        map.setDownloaded(url, true);
        byte[] cached = {9, 8, 7};
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(map.getPath(url)).toPath(), cached);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        try {
            assertEquals(PREFIX + "RINGTONE_SET", set(url, "audio", RingtoneManager.TYPE_ALARM));
        } finally {
            // Removes the cache map so it cannot affect later tests, even if the assertion fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertArrayEquals(cached, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aMissingSoundIsAnError() throws Exception {
        // No asset named missing.wav exists under audio, so the service answers ERROR.
        assertEquals(PREFIX + "ERROR", set("missing.wav", "audio", RingtoneManager.TYPE_NOTIFICATION));
    }
}
