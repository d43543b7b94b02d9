/*
 * Checks the failure broadcasts of Audio359362_PlaylistManager using the helpers of
 * PlaylistManagerTest. Those helpers build the action intents, record the local broadcasts and run
 * one request per fresh service instance. Each case asserts the broadcast names and the STATUS
 * extra of the first broadcast. The cases are a missing file, requests without FILENAME, an EXPAND
 * with no playlist, and a LOAD preceded by CANCEL.
 */
package com.obtato.bhs;

import static com.obtato.bhs.PlaylistManagerTest.EXTRA;
import static com.obtato.bhs.PlaylistManagerTest.handle;
import static com.obtato.bhs.PlaylistManagerTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The error paths every manager shares, once, on Audio359362_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerErrorTest {
    private static final Class<Audio359362_PlaylistManager> PM = Audio359362_PlaylistManager.class;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen. handle clears it before each request, so index
     * 0 is always the first broadcast of the latest request.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // Registers for the five broadcast actions of the 359362 manager before every test.
        PlaylistManagerTest.listen(app, "359362", received);
    }

    private Intent request(String action) {
        return PlaylistManagerTest.request(app, "359362", PM, action);
    }

    private List<String> send(Intent intent) {
        // A new service instance per request. handle runs the worker method once and idles the
        // main looper, so the local broadcasts arrive before their names are read.
        return handle(Robolectric.buildIntentService(PM, intent).create(), received);
    }

    /** Cancels the manager, as CANCEL reaches onStartCommand at once, then lets it handle the request. */
    private List<String> sendCancelled(Intent intent) {
        IntentServiceController<Audio359362_PlaylistManager> pm = Robolectric.buildIntentService(PM, intent).create();
        // Flags 0 and startId 1 are what a first start would get.
        pm.get().onStartCommand(request("CANCEL"), 0, 1);
        return handle(pm, received);
    }

    private String status(int i) {
        return received.get(i).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadWithoutFileIsNotFound() {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"),
                send(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));
        assertEquals("NOT_FOUND", status(0));
    }

    @Test
    public void requestsWithoutFilenameFail() {
        // Without FILENAME, both LOAD and SAVE answer ERROR. SAVE first gets an empty playlist, so
        // it is the missing name that fails, not a missing playlist.
        assertEquals(List.of("ERROR"), send(request("LOAD")));
        assertEquals("ERROR_LOADING", status(0));

        Audio359362_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistBuilder(app).build());
        assertEquals(List.of("ERROR"), send(request("SAVE")));
        assertEquals("ERROR_SAVING", status(0));
    }

    @Test
    public void expandWithoutPlaylistFails() {
        // Set to null explicitly, so the request has no playlist to expand. The error then carries
        // no PLAYLIST_ID.
        Audio359362_PlaylistManager.setSharedPlaylist(null);
        assertEquals(List.of("ERROR"), send(request("EXPAND")));
        assertEquals("ERROR_EXPANDING", status(0));
        assertFalse(received.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsALaterLoad() {
        // FILENAME is present, so the cancel alone decides the outcome: ERROR with
        // CANCELLED_LOADING.
        assertEquals(List.of("ERROR"), sendCancelled(request("LOAD").putExtra(EXTRA + "FILENAME", "Audio359362_playlist.json")));
        assertEquals("CANCELLED_LOADING", status(0));
    }
}
