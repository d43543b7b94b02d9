/*
 * Fetches /7.html from the stream URL's server in the background, keeps roughly the first 8192
 * characters, and parses its comma-separated line into an AudioResult. A connection failure or a
 * page that does not parse gives a null result with an error code. The listener then gets onError
 * followed by onMetadataLoaded with null.
 */
package com.obtato.bhs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's server into an AudioResult.
 * The page holds one line: current listeners, status, peak, max, unique listeners, bitrate, song
 * title; servers usually wrap it in {@code <body>...</body>}.
 */
public class MetadataLoadTask extends TrackInfoTask<String, AudioResult> {
    public interface DownloadListener {
        void onMetadataLoaded(AudioResult result);

        /**
         * Does nothing by default, so a listener may handle successes only.
         */
        default void onError(String url, int errorCode) {
        }
    }

    private static final int ERROR_CONNECTION = -1;
    private static final int ERROR_NOT_STATUS_PAGE = -3;
    /**
     * Reading stops once the page reaches this size, which it can pass by up to one 1024-character
     * buffer.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    private final DownloadListener listener;
    private String streamUrl;
    private int errorCode;

    public MetadataLoadTask(DownloadListener l) {
        listener = l;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            page = readStatusPage(new URL(new URL(streamUrl), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        AudioResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (result == null) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onMetadataLoaded(result);
    }

    private static String readStatusPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Such servers send the audio stream instead of the page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while (page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static AudioResult parse(String page) {
        String line = page;
        String lower = page.toLowerCase();
        // Searches a lowercased copy, so <BODY> also matches. Without a closing tag the line runs
        // to the end of the page.
        int body = lower.indexOf("<body>");
        if (body >= 0) {
            int end = lower.indexOf("</body>", body);
            line = page.substring(body + "<body>".length(), end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps commas in the song title inside the last field. Example:
        // "5,1,10,100,7,128,Artist - Song, Live" gives the stream name "Artist - Song, Live".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        AudioResult result = new AudioResult();
        try {
            // The second field (status) goes to online and the fifth (unique listeners) to
            // totalListeners. Any field that is not a whole number makes the page count as
            // unparseable.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamName = fields[6].trim();
        return result;
    }
}
