/*
 * Runs the same two scenarios against six screens' playlist managers. Each row of managers() gives
 * the screen number, the IntentService class, its static playlist setter and getter, and its four
 * resource arrays. listen, request and handle are package-level static helpers, so
 * PlaylistManagerErrorTest reuses them. Each request goes to a fresh service instance through
 * handle, which clears received, runs the worker method, idles the main looper and returns the
 * broadcast names. Results are read from the broadcasts, from the manager's static playlist, and
 * from the STATUS string in the manager's preferences file.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Each screen's playlist manager, driven by the intents its screen sends: SAVE, LOAD (fresh and
 * stale) and EXPAND with save, answered by local broadcasts and the status in its preferences.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key starts with this prefix for all six managers alike; only the actions,
     * broadcasts and preferences names carry the screen number.
     */
    static final String EXTRA = "com.obtato.bhs.PlaylistManager.extra.";

    /**
     * {0} labels each run with its screen number. The playlist accessors differ by manager
     * (shared, loaded or current), so they are passed as method references and used through
     * setPlaylist and getPlaylist.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"359362", Audio359362_PlaylistManager.class,
                (Consumer<Playlist>) Audio359362_PlaylistManager::setSharedPlaylist,
                (Supplier<Playlist>) Audio359362_PlaylistManager::getSharedPlaylist,
                new int[] {R.array.Audio359362_track_files, R.array.Audio359362_track_titles,
                    R.array.Audio359362_track_descriptions, R.array.Audio359362_track_types}},
            {"359364", Audio359364_PlaylistManager.class,
                (Consumer<Playlist>) Audio359364_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio359364_PlaylistManager::getLoadedPlaylist,
                new int[] {R.array.Audio359364_track_files, R.array.Audio359364_track_titles,
                    R.array.Audio359364_track_descriptions, R.array.Audio359364_track_types}},
            {"359365", Audio359365_PlaylistManager.class,
                (Consumer<Playlist>) Audio359365_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio359365_PlaylistManager::getLoadedPlaylist,
                new int[] {R.array.Audio359365_track_files, R.array.Audio359365_track_titles,
                    R.array.Audio359365_track_descriptions, R.array.Audio359365_track_types}},
            {"359368", Audio359368_PlaylistManager.class,
                (Consumer<Playlist>) Audio359368_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio359368_PlaylistManager::getCurrentPlaylist,
                new int[] {R.array.Audio359368_track_files, R.array.Audio359368_track_titles,
                    R.array.Audio359368_track_descriptions, R.array.Audio359368_track_types}},
            {"359418", Audio359418_PlaylistManager.class,
                (Consumer<Playlist>) Audio359418_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio359418_PlaylistManager::getCurrentPlaylist,
                new int[] {R.array.Audio359418_track_files, R.array.Audio359418_track_titles,
                    R.array.Audio359418_track_descriptions, R.array.Audio359418_track_types}},
            {"359430", Audio359430_PlaylistManager.class,
                (Consumer<Playlist>) Audio359430_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio359430_PlaylistManager::getCurrentPlaylist,
                new int[] {R.array.Audio359430_track_files, R.array.Audio359430_track_titles,
                    R.array.Audio359430_track_descriptions, R.array.Audio359430_track_types}},
        });
    }

    /**
     * Screen number, such as 359362, from which the action, broadcast and preferences names are
     * built.
     */
    private final String nn;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /**
     * Resource ids in the order that withResources and the EXPAND extras take them: files, titles,
     * descriptions, track types.
     */
    private final int[] arrays;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String nn, Class<? extends IntentService> manager,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist, int[] arrays) {
        this.nn = nn;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.arrays = arrays;
    }

    @Before
    public void listen() {
        // The screen sending the requests has started (AndromoActivity.onCreate does this); the
        // expander opens bundled feeds through this context.
        CachePrefs.init(app);
        listen(app, nn, received);
    }

    /** Records the manager's local broadcasts, as the screens' receivers filter them. */
    static void listen(Context c, String nn, List<Intent> received) {
        // Actions take the form com.obtato.bhs.Audio<nn>.PlaylistManager.broadcast.<NAME>. The
        // default category is added because every category of an intent must be in the filter for
        // it to match.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction("com.obtato.bhs.Audio" + nn + ".PlaylistManager.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    static Intent request(Context c, String nn, Class<?> manager, String action) {
        // Explicit intent to the manager class with no data. Its action ends in the verb, as in
        // com.obtato.bhs.Audio359362.PlaylistManager.action.SAVE.
        return new Intent("com.obtato.bhs.Audio" + nn + ".PlaylistManager.action." + action, null, c, manager);
    }

    /** Hands one request to the manager's worker method and delivers its broadcasts; returns their names. */
    static List<String> handle(IntentServiceController<?> manager, List<Intent> received) {
        // Clearing first makes received hold only this request's broadcasts, so callers index them
        // from 0.
        received.clear();
        manager.handleIntent();
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so nothing
        // reaches the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received)
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private String status() {
        // Mode 0 is MODE_PRIVATE, and the file is per screen. null means the manager never wrote a
        // STATUS.
        return app.getSharedPreferences("com.obtato.bhs.Audio" + nn + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private List<String> send(Intent intent) {
        // A new instance per request, as IntentService stops once its queue is empty.
        return handle(Robolectric.buildIntentService(manager, intent).create(), received);
    }

    @Test
    public void saveLoadAndExpandThroughTheScreensIntents() throws Exception {
        String file = "Audio" + nn + "_playlist.json";
        // The id the playlist carries, for example Audio359362/playlist_827302_576382_359362. LOAD
        // and EXPAND must send it back as PLAYLIST_ID.
        String key = "Audio" + nn + "/playlist_827302_576382_" + nn;

        // SAVE: the screen hands over the playlist it built from its resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.fileKey = key;
        builder.withResources(app, arrays[0], arrays[1], arrays[2], arrays[3]);
        Playlist shown = builder.build();
        // SAVE writes whatever the manager's static playlist holds, so it is set before the
        // request.
        setPlaylist.accept(shown);
        assertEquals(List.of("PLAYLIST_SAVED"), send(request(app, nn, manager, "SAVE").putExtra(EXTRA + "FILENAME", file)));
        // The saved broadcast echoes the file name it wrote.
        assertEquals(file, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", status());

        // LOAD, within the screen's day: the saved playlist comes back.
        setPlaylist.accept(null);
        // The playlist was cleared first, so the assertions see what LOAD put back. The max age is
        // 86400000 ms, one day, and the file written a moment earlier is far younger, so it counts
        // as FRESH.
        Intent load = request(app, nn, manager, "LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(List.of("PLAYLIST_LOADED"), send(load));
        assertEquals(key, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        // Compared by id, size and each item's url.
        Playlist loaded = getPlaylist.get();
        assertEquals(key, loaded.id);
        assertEquals(shown.size(), loaded.size());
        for (int i = 0; i < shown.size(); i++)
            assertEquals(shown.getItem(i).url, loaded.getItem(i).url);

        // LOAD with a max age the file exceeds: STALE, nothing handed over.
        setPlaylist.accept(null);
        // The sleep makes the file at least 5 ms old, so the 1 ms max age set on the same intent
        // is surely exceeded.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale file is reported in the broadcast's STATUS extra and leaves the playlist null.
        assertNull(getPlaylist.get());

        // EXPAND: an empty playlist with the screen's key, filled from the resource arrays, then saved.
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.fileKey = key;
        empty.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        setPlaylist.accept(empty.build());
        // EXPAND takes the four array ids as extras. With SAVE_AFTER_EXPANDING the manager also
        // writes FILENAME, so two broadcasts arrive in this order: PLAYLIST_EXPANDED, then
        // PLAYLIST_SAVED.
        Intent expand = request(app, nn, manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
        assertEquals(key, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", status());
        Playlist expanded = getPlaylist.get();
        assertEquals(key, expanded.id);
        // Every plain entry of the arrays is there; FEED entries gave way to their feed's items.
        String[] files = app.getResources().getStringArray(arrays[0]);
        String[] types = app.getResources().getStringArray(arrays[3]);
        // Counts the non-FEED entries; each must be found by its file path in the expanded list.
        int plain = 0;
        for (int i = 0; i < files.length; i++) {
            if (!"FEED".equals(types[i])) {
                plain++;
                assertNotEquals(-1, expanded.indexOf(files[i]));
            }
        }
        for (AudioItem track : expanded.tracks)
            assertNotEquals(AudioItem.TrackType.FEED, track.type);
        // With no FEED entry, the list may hold no more than the plain entries. With one, its feed
        // must add tracks: 3 plain entries and a feed of 2 items give 5, which is more than 3.
        assertEquals(plain < files.length, expanded.size() > plain);
    }

    @Test
    public void aCancelledExpandIsReportedOnce() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The same key format as the first test; the cancel broadcast must carry it back as
        // PLAYLIST_ID.
        builder.fileKey = "Audio" + nn + "/playlist_827302_576382_" + nn;
        setPlaylist.accept(builder.build());
        // CANCEL reaches onStartCommand at once, before the queued EXPAND is handled.
        IntentServiceController<? extends IntentService> pm =
                Robolectric.buildIntentService(manager, request(app, nn, manager, "EXPAND")).create();
        // Flags 0 and startId 1. handle then runs the queued EXPAND, which must report the cancel.
        pm.get().onStartCommand(request(app, nn, manager, "CANCEL"), 0, 1);
        // Exactly one broadcast: a cancelled expand sends neither PLAYLIST_EXPANDED nor a save
        // result, and it also writes its status to the preferences.
        assertEquals(List.of("ERROR"), handle(pm, received));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(builder.fileKey, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
