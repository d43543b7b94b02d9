/*
 * Runs MetadataLoadTask against a local HttpServer that records each request path and answers
 * every request with whatever page currently holds. load starts the task, waits for its background
 * work, then idles the main looper so the listener's callbacks are recorded in calls. A callback
 * is recorded either as the AudioResult itself or as the url and error code joined by a space. One
 * test parses the status line from an HTML-wrapped page and from a bare one. The other checks the
 * error codes for a page that is not a status page and for a stopped server.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest {
    private HttpServer server;
    private String page;
    private final List<String> requested = new ArrayList<>();
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is kept, so a test can see which page the task asked for instead of
            // the stream URL's own path.
            requested.add(exchange.getRequestURI().getPath());
            // page is read when the request arrives, so each test sets it before calling load. The
            // length sent is in bytes, not chars.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // A stream URL whose path ends in ;stream.mp3. The first test expects the task to fetch
        // the status page at /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void load(String url) throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.DownloadListener() {
            @Override
            public void onMetadataLoaded(AudioResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int errorCode) {
                calls.add(url + " " + errorCode);
            }
        });
        task.execute(url);
        // get blocks until the background work ends. Callbacks posted to the main looper only run
        // once idle drains it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusLineOfTheServersPage() throws Exception {
        String[] pages = {
                "<HTML><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"></head>"
                        + "<body>3,1,12,100,7,128,Band - Song, live</body></html>",
                "3,1,12,100,7,128,Band - Song, live\n"};
        // The same line is expected from both pages. The name must keep its own comma, so only the
        // first six commas separate numeric fields: 3 current, online 1, peak 12, max 100, total
        // 7, bitrate 128.
        for (String p : pages) {
            page = p;
            calls.clear();
            load(streamUrl());
            assertEquals(1, calls.size());
            AudioResult r = (AudioResult) calls.get(0);
            assertEquals(3, r.currentListeners);
            assertEquals(1, r.online);
            assertEquals(12, r.peakListeners);
            assertEquals(100, r.maxListeners);
            assertEquals(7, r.totalListeners);
            assertEquals(128, r.bitrate);
            assertEquals("Band - Song, live", r.getStreamName());
        }
        // Only the first request is checked: the task fetched /7.html, not the stream's path.
        assertEquals("/7.html", requested.get(0));
    }

    @Test
    public void reportsAPageThatIsNotAStatusPageAndAMissingServer() throws Exception {
        page = "<html><body><h1>Welcome</h1><p>Listen now</p></body></html>";
        load(streamUrl());
        // -3 for a reachable page that holds no status line. The second entry must be null, so the
        // listener is also called through onMetadataLoaded with a null result.
        assertEquals(streamUrl() + " -3", calls.get(0));
        assertNull(calls.get(1));

        calls.clear();
        // The URL is taken while the server still runs. With nothing listening on that port
        // afterwards, the code is -1 and a null result follows as well.
        String url = streamUrl();
        server.stop(0);
        load(url);
        assertEquals(url + " -1", calls.get(0));
        assertNull(calls.get(1));
    }
}
