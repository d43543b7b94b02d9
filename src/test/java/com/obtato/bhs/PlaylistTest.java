/*
 * Tests Playlist and its nested builder, loader and expander, mostly on the four Audio359362
 * resource entries that screenPlaylist builds. The tests cover lookup and current-index rules
 * under each repeat mode, shuffling, the three equality checks, JSON save and load with their
 * failure and cancel states, and feed expansion. Feeds are expanded from a local HTTP server, from
 * a bundled asset and from an unreachable URL. serveFeed keeps its server in a field, so the After
 * method stops it even when a test fails.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The tests only check that this key becomes the playlist id.
        builder.fileKey = "Audio359362/key";
        return builder.withResources(context, R.array.Audio359362_track_files, R.array.Audio359362_track_titles,
                R.array.Audio359362_track_descriptions, R.array.Audio359362_track_types).build();
    }

    @Test
    public void buildsOneItemPerResourceEntry() {
        Playlist p = screenPlaylist();
        assertEquals("Audio359362/key", p.id);
        // Four resource entries give four items. A fresh playlist has no current item, so its
        // index is -1.
        assertEquals(4, p.size());
        assertEquals(-1, p.getCurrentIndex());
        assertEquals("Morning Remote Track", p.getItem(1).title);
        assertEquals("http://localhost:8765/audio/morning2.mp3", p.getItem(1).url);
        assertEquals(AudioItem.TrackType.FEED, p.getItem(3).type);
        // The 359362 arrays hold a FEED entry, item 3, and count as expandable; the 359365 arrays
        // do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio359362_track_types, R.array.Audio359362_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio359365_track_types, R.array.Audio359365_track_files));
    }

    @Test
    public void indexAndRepeatRules() {
        Playlist p = screenPlaylist();
        // Index 4 is one past the end and gives null rather than an exception. -1 is never the
        // current index.
        assertNull(p.getItem(4));
        assertFalse(p.isCurrentIndex(-1));
        // From -1, a manual advance moves to item 0.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertTrue(p.isCurrentIndex(0));

        // From the last index: OFF keeps 3, and ONE_TRACK keeps 3 for both advance and previous.
        // ALL_TRACKS wraps 3 to 0 and back from 0 to 3. With OFF again, previous from 0 stays at
        // 0.
        p.setCurrentIndex(3);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF stops at the end", 3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsCurrentItemCurrent() {
        Playlist p = screenPlaylist();
        Playlist original = screenPlaylist();
        p.setCurrentIndex(2);
        AudioItem current = p.getCurrentItem();
        // Twenty shuffles of four items. After each one, the same item object must still be
        // current, wherever it moved, and every item of a separate build must still be found.
        for (int i = 0; i < 20; i++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
        }
        assertEquals(original.size(), p.size());
        for (int i = 0; i < p.size(); i++) {
            assertTrue(p.indexOf(original.getItem(i)) >= 0);
        }
    }

    @Test
    public void identityAndLookup() {
        Playlist p = screenPlaylist();
        Playlist copy = screenPlaylist();
        // Two builds of the same resources agree on all three checks. Moving the first track to
        // the end keeps isSameAs but breaks matches and sameSource, so of the three only isSameAs
        // ignores order.
        assertTrue(p.isSameAs(copy));
        assertTrue(p.matches(copy));
        assertTrue(p.sameSource(copy));
        assertFalse(p.isSameAs(null));

        copy.tracks.add(copy.tracks.remove(0));
        assertTrue(p.isSameAs(copy));
        assertFalse(p.matches(copy));
        assertFalse(p.sameSource(copy));
        // After the move, the old item 0 sits at 3 and the feed path moves from 3 to 2. indexOf
        // takes an item or a URL, and an unknown URL or an empty item gives -1.
        assertEquals(3, copy.indexOf(p.getItem(0)));
        assertEquals(2, copy.indexOf("feeds/podcast.xml"));
        assertEquals(-1, copy.indexOf("http://elsewhere"));
        assertEquals(-1, copy.indexOf(AudioItem.empty()));
    }

    @Test
    public void savesAndLoadsJson() throws IOException {
        Playlist p = screenPlaylist();
        // Index, repeat mode, player state and a custom property are set, so the round trip can
        // check each one.
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playerState = AudioService.PlayerState.Paused;
        p.properties.put("k", "v");
        // Taken before save, so the stored timestamp that load reads back must be at least this
        // value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        Playlist back = loader.build(context);
        assertTrue(loader.timestamp >= before);
        assertTrue(back.matches(p));
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(AudioService.PlayerState.Paused, back.playerState);
        assertEquals("v", back.properties.get("k"));
        assertEquals("Morning Live Stream", back.getItem(2).title);
        // No title was set, so none is read back.
        assertNull(back.title);
    }

    @Test
    public void loadErrors() throws IOException {
        try {
            // A missing file raises FileNotFoundException. Truncated JSON raises another
            // IOException and leaves the loader failed. The catch order, subclass first, tells the
            // two apart.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1,\"tracks\":[".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void cancelledLoaderStops() throws IOException {
        new Playlist.PlaylistLoader(screenPlaylist()).save(context, "c.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Cancelled before loading: load returns without throwing and build gives null instead of
        // a playlist.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "c.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.build(context));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(screenPlaylist());
        // A cancelled save throws IOException and leaves no file behind.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            saver.save(context, "c2.json");
            fail();
        } catch (IOException expected) {
        }
        assertFalse(context.getFileStreamPath("c2.json").exists());
    }

    private String serveFeed() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // Two items. The first description is CDATA holding markup, which must come through as
            // literal text.
            byte[] body = ("<rss><channel><title>Show</title><description>About</description>"
                    + "<item><title>Ep 1</title><description><![CDATA[First <b>one</b>]]></description>"
                    + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Ep 2</title><description>Second</description>"
                    + "<enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    private Playlist expand(Playlist.PlaylistExpander expander, String feedUrl) {
        // Two entries: a FILE, then a FEED at feedUrl, both with empty descriptions.
        return expander.expand(new String[] {"a.mp3", feedUrl}, new String[] {"A", "Feed"},
                new String[] {"", ""}, new String[] {"FILE", "FEED"}).build();
    }

    @Test
    public void expandsHttpFeed() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        // A new expander is pending; after expand it is neither pending nor running.
        assertTrue(expander.isPending());
        Playlist p = expand(expander, serveFeed());
        assertFalse(expander.isPending() || expander.isRunning());
        assertEquals("id", p.id);
        assertEquals("Title", p.title);
        // The FEED entry gives way to its two episodes, so 1 + 2 = 3 items, and each episode is
        // typed FILE.
        assertEquals(3, p.size());
        assertEquals("a.mp3", p.getItem(0).url);
        assertEquals("Ep 1", p.getItem(1).title);
        assertEquals("First <b>one</b>", p.getItem(1).description);
        assertEquals("http://127.0.0.1/2.mp3", p.getItem(2).url);
        assertEquals(AudioItem.TrackType.FILE, p.getItem(2).type);
    }

    @Test
    public void expandsBundledFeed() {
        // CachePrefs is initialised before a bundled path such as feeds/podcast.xml is expanded.
        CachePrefs.init(context);
        Playlist p = expand(new Playlist.PlaylistExpander("id", "Title"), "feeds/podcast.xml");
        // The bundled feed gives two episodes, so 1 + 2 = 3, with the second episode last.
        assertEquals(3, p.size());
        assertEquals("Episode Two", p.getItem(2).title);
    }

    @Test
    public void unreachableFeedIsKeptAndCancelStops() throws IOException {
        String url = serveFeed();
        // With the port closed the feed cannot be fetched, so the FEED entry stays as it is and
        // the list keeps 2 items.
        server.stop(0);
        server = null;
        Playlist p = expand(new Playlist.PlaylistExpander("id", "Title"), url);
        assertEquals(2, p.size());
        assertEquals(AudioItem.TrackType.FEED, p.getItem(1).type);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Title");
        // Cancelled before it starts, the expander yields an empty playlist even though the feed
        // is reachable.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertEquals(0, expand(cancelled, serveFeed()).size());
    }
}
