/*
 * Runs AudioCacheService, and the services it starts, under Robolectric against an HttpServer on
 * the loopback address. The tests cover downloads, deletes and cancels, and the saving, loading
 * and merging of cache files. setUp starts the server and clears the cache map of every name in
 * FILES. It then creates the service and registers a LocalBroadcastManager receiver that records
 * each cache broadcast in got and each status in states. Posted work and requested service starts
 * run only when drain idles the main looper and runs them. await repeats drain until a condition
 * holds or ten seconds pass.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache jobs, started as the app starts them, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every cache broadcast action; the suffixes are added in setUp.
     */
    private static final String CACHE = "com.obtato.bhs.AudioCache.broadcast.";
    private static final String PROGRESS = "com.obtato.bhs.FileDownloader.broadcast.PROGRESS";
    /**
     * Cache file names the tests touch, cleared before each test and on restart. "a/b" is only
     * used as a save name that must fail.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio359362_cache.dat", "Audio359365_cache.dat", "a/b"};
    /**
     * Refilled from the same seed in every setUp, so every test serves the same 100000 bytes.
     */
    private static final byte[] SONG = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow response after its first 1000 bytes. Once counted down it stays open, so
     * tearDown's countDown frees any handler still waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every received broadcast in arrival order; await removes each one it returns, so a second
     * await for the same action needs a new broadcast.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Keeps repeats, such as many DOWNLOADING statuses; the first test collapses them with a
     * LinkedHashSet.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Stays -1 until a progress broadcast arrives, then holds the value from the most recent one.
     */
    private int shownProgress = -1;
    private HttpServer server;
    private String song;
    private ServiceController<AudioCacheService> controller;
    /**
     * Created by the first FileDownloader start and reused, so later commands reach the same
     * service instance.
     */
    private ServiceController<FileDownloader> downloader;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals(CACHE + "STATUS_CHANGE")) {
                states.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
            } else if (i.getAction().equals(PROGRESS)) {
                // the service's receiver, registered first, has already updated its notification
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Reads the progress that the service's own notification shows at the moment of
                // this broadcast.
                shownProgress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            }
            // Status and progress broadcasts are recorded here too, so await can wait on any
            // action in the filter.
            got.add(i);
        }
    };

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(SONG);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", SONG, false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", SONG, true));
        // Answers with an HTML content type, which the error test expects the download to refuse.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", new byte[10], false));
        // A cached pool keeps a stalled slow reply from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        song = url("/song.mp3");
        CachePrefs.init(app);
        // Clears any cache map still registered from an earlier test before the service is
        // created.
        for (String f : FILES)
            AudioCacheService.putCacheMap(f, null);
        startCacheService();
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(CACHE + a);
        // Without this category, broadcasts that carry CATEGORY_DEFAULT would not match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: nothing of this test may keep listening.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        if (downloader != null)
            downloader.destroy();
        // Frees a slow reply still waiting on the latch before the server stops, with no delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsOnceThenAnswersAlreadyInCache() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Starts the download the way the app does, through a start command with autoplay and a
        // PendingIntent to send when it ends.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play)).startCommand(0, 0);
        String path = await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // Each status in the order it first appeared: queued, then downloading, then downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), new ArrayList<>(new LinkedHashSet<>(states)));
        // The last progress shown equals the full body size, 100000.
        assertEquals(SONG.length, shownProgress);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(service.getItem(song).path, path);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertTrue(service.isCached(song));
        assertTrue(sent("test.PLAY"));

        // A second request still returns true, but it answers from the cache without starting a
        // service.
        assertTrue(service.download(song));
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped()); // no download started, so no "Downloading" notification
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedOrUnreachableDownloadsEndInErrorAndCancelEndsInCancelled() throws Exception {
        String page = url("/page.mp3");
        service.download(page);
        Intent error = await(CACHE + "ERROR");
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The error message names the refused content type.
        assertTrue(error.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        // A refused download leaves no file at its cache path.
        assertFalse(new File(service.getCachePath(page)).exists());

        int closedPort;
        // The port is bound and closed at once, so nothing listens on it when the download
        // connects.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/a.mp3";
        service.download(unreachable);
        error = await(CACHE + "ERROR");
        assertEquals(unreachable, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertFalse(error.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE").isEmpty());

        String slow = url("/slow.mp3");
        service.download(slow);
        // The first progress means the stalled download has read its first bytes and is
        // mid-stream.
        await(PROGRESS);
        service.cancelDownload(slow);
        drain();
        // Released only after the cancel, so the download cannot finish before being cancelled.
        release.countDown(); // the server sends the rest, which the cancelled download leaves unread
        await(() -> service.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(slow));
        // Nothing is left in the cache directory after the cancel.
        assertEquals(0, new File(service.getCachePath(slow)).getParentFile().list().length);
    }

    @Test
    public void deletesCachedFileResetsMissingOneAndRefusesWhenCacheIsOff() throws Exception {
        service.download(song);
        String path = await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)).startCommand(0, 0);
        assertEquals(path, await(CACHE + "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(song));
        // Deleting resets the item to READY rather than removing it from the map.
        assertEquals(CacheItem.CacheState.READY, service.getItem(song).state);

        service.download(song);
        path = await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The file is removed behind the service's back; deleteCachedFile still returns true and
        // resets the state, but sends no DELETED broadcast.
        assertTrue(new File(path).delete());
        assertTrue(service.deleteCachedFile(song));
        drain();
        assertFalse(service.isCached(song));
        assertEquals(CacheItem.CacheState.READY, service.getItem(song).state);
        assertFalse(received(CACHE + "DELETED"));

        service.download(song);
        path = await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Turns the cache off through the same preference CachePrefs reads; after this, deletes
        // and downloads are refused and the file stays.
        app.getSharedPreferences(CachePrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(CachePrefs.KEY_CACHE_ENABLED, false).commit();
        assertFalse(service.deleteCachedFile(song));
        assertFalse(service.download(url("/other.mp3")));
        drain();
        assertTrue(new File(path).exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String old = url("/old.mp3");
        service.selectFile("Audio359362_cache.dat");
        // Selecting a file that does not exist yet is reported as an error.
        await(CACHE + "ERROR"); // no such file yet
        service.setPosition(old, 5);
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE)).startCommand(0, 0);
        await(CACHE + "SAVED");

        // Clears the registered maps, so the next load has to read from the saved file.
        restart();
        service.selectFile("audio_cache.dat");
        await(CACHE + "ERROR");
        service.download(song);
        await(CACHE + "DOWNLOADED");
        // This save comes without a save command, once the last download has ended.
        await(CACHE + "SAVED"); // saved once no download is left
        service.setPosition(song, 1234);
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE)).startCommand(0, 0);
        await(CACHE + "SAVED");

        restart();
        service.selectFile("audio_cache.dat");
        // The LOADED broadcast names the file it read.
        assertEquals("audio_cache.dat", await(CACHE + "LOADED").getStringExtra("com.obtato.bhs.extra.FILENAME"));
        assertTrue(service.isCached(song));
        assertEquals(1234, service.getItem(song).position);
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD)).startCommand(0, 0);
        await(CACHE + "LOADED");
        assertTrue(service.isCached(song));

        // Merges the other saved file into the current map: its position 5 comes in and the song
        // stays cached. The await after it expects the merged file to be removed.
        service.preload("Audio359362_cache.dat");
        await(CACHE + "LOADED");
        assertEquals(5, service.getItem(old).position);
        assertTrue(service.isCached(song));
        await(() -> !app.getFileStreamPath("Audio359362_cache.dat").exists());
        // Preloading a file that no longer exists starts no service.
        service.preload("Audio359362_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE)
                .putExtra("com.obtato.bhs.extra.FILENAME", "a/b")).startCommand(0, 0);
        await(CACHE + "ERROR");
        // Writes bytes that do not form a cache file, so selecting it must fail and leave the song
        // out of the map.
        try (OutputStream out = app.openFileOutput("Audio359365_cache.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        service.selectFile("Audio359365_cache.dat");
        await(CACHE + "ERROR");
        assertFalse(service.contains(song));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedThere() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.selectFile("audio_cache.dat");
        await(CACHE + "ERROR");
        // Only takes the FileDownloader request; it is run after a different cache file is
        // selected.
        service.startDownload(song, false, true, play);
        Intent request = shadowOf(app).getNextStartedService();
        service.selectFile("Audio359365_cache.dat");
        run(request);
        String path = await(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        drain();

        // Read straight from storage: the finished download is recorded in the file that was
        // selected when it started, not in the current map.
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(song));
        assertEquals(path, AudioCacheMap.read(app, "audio_cache.dat").getPath(song));
        assertFalse(service.contains(song));
        assertTrue(sent("test.PLAY"));
    }

    /**
     * Sends body.length as the content length. When stall is set it writes the first 1000 bytes,
     * flushes, and waits up to ten seconds for release before sending the rest.
     */
    private void reply(HttpExchange ex, String type, byte[] body, boolean stall) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int sent = 0;
            if (stall) {
                out.write(body, 0, sent = 1000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(body, sent, body.length - sent);
        } catch (InterruptedException ignored) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCacheService() {
        // Only created; start commands are sent by each test, so onStartCommand runs only when a
        // test asks for it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** A new process: the old service is destroyed and no map is registered any more. */
    private void restart() throws Exception {
        controller.destroy();
        drain();
        for (String f : FILES)
            AudioCacheService.putCacheMap(f, null);
        startCacheService();
    }

    /** Runs posted work and every service started meanwhile, as the system would. */
    private void drain() throws Exception {
        // Each started service can post work or start further services, so the loop idles the
        // looper after each one and stops only when no start request is left.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            run(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // Service starts are recorded with a component name; the class is loaded from it to build
        // that service.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (cls == FileDownloader.class) {
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class, intent).create();
            downloader.withIntent(intent).startCommand(0, 0);
        } else {
            // Any other service is built fresh for each start.
            Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 0);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms for up to ten seconds, draining each time so results posted from
        // download threads get delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            drain();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a broadcast not seen before and takes it. */
    private Intent await(String action) throws Exception {
        // Takes the first matching broadcast out of got; returning straight after the remove keeps
        // the loop from going on over the changed list.
        await(() -> received(action));
        for (Intent i : got) {
            if (i.getAction().equals(action)) {
                got.remove(i);
                return i;
            }
        }
        return null;
    }

    private boolean received(String action) {
        for (Intent i : got)
            if (i.getAction().equals(action))
                return true;
        return false;
    }

    private boolean sent(String action) {
        // Looks only at broadcasts sent through the Context, which is how the autoplay
        // PendingIntent arrives; local broadcasts are not in this list.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return true;
        return false;
    }
}
