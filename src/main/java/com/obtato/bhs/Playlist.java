/*
 * Keeps an ordered list of AudioItem tracks with a current index, saved position, shuffle and
 * repeat modes and descriptive metadata, and moves the current index according to the repeat mode.
 * PlaylistBuilder fills a private Playlist from parallel Android string-array resources, and
 * build() returns a copy of it carrying the builder's id, modes and owner. PlaylistLoader writes a
 * playlist to the app's private files as JSON and reads it back, using a shared volatile state
 * that another thread can set to CANCELLED. PlaylistExpander fills a builder's private playlist
 * directly, replacing each FEED entry with the items parsed from an RSS-style feed fetched over
 * HTTP or read from assets.
 */
package com.obtato.bhs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The tracks a screen shows and hands to AudioService, with the current index and the play modes.
 * Identity is the id.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * previous() and advance() read this mode: ONE_TRACK holds the current track, ALL_TRACKS wraps
     * at the ends, and OFF stops at them.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum AdvanceReason {MANUAL}

    public enum ExpansionMode {AUTOMATIC}

    public String id;
    public String title;
    public String description;
    public String artist;
    public String genre;
    public String coverArt;
    public String folder;
    public String url;
    public String checksum;
    /**
     * List order is play order; shuffle() reorders this list in place.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public Map<String, String> properties = new HashMap<>();
    /**
     * The value -1 means no current track; setCurrentIndex does not check bounds, so any
     * out-of-range value makes getCurrentItem return null.
     */
    public int trackIndex = -1;
    public long positionMillis;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored and restored by PlaylistLoader together with trackIndex and positionMillis.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String ownerName;

    int size() {
        return tracks.size();
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < tracks.size();
    }

    int getCurrentIndex() {
        return trackIndex;
    }

    void setCurrentIndex(int i) {
        // No bounds check; readers go through isValidIndex, so an out-of-range index acts as "no
        // current track".
        trackIndex = i;
    }

    AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == trackIndex;
    }

    /**
     * Steps back one track: ONE_TRACK keeps the current track, ALL_TRACKS wraps from the first to
     * the last, OFF stays on the first.
     */
    void previous() {
        // ONE_TRACK keeps the index only when it points at a real track, so an unset index of -1
        // still moves in that mode.
        if (tracks.isEmpty() || repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return;
        }
        if (trackIndex > 0) {
            trackIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || trackIndex < 0) {
            trackIndex = tracks.size() - 1;
        }
    }

    /**
     * Steps forward one track: ONE_TRACK keeps the current track, ALL_TRACKS wraps from the last to
     * the first, OFF stays on the last.
     */
    void advance(AdvanceReason reason) {
        if (tracks.isEmpty() || repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return;
        }
        // From -1 this gives 0. With 3 tracks at index 2, ALL_TRACKS wraps to 0 and OFF stays at
        // 2.
        if (trackIndex < tracks.size() - 1) {
            trackIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            trackIndex = 0;
        }
    }

    boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same object's id.
        return other != null && id != null && id.equals(other.id);
    }

    boolean matches(Object other) {
        // Same object, or same id plus the same tracks in the same order.
        return other == this || other instanceof Playlist && isSameAs((Playlist) other) && sameSource((Playlist) other);
    }

    boolean sameSource(Playlist other) {
        // Compares pairwise by AudioItem.isSameTrack in list order, so a shuffled copy with the
        // same id and tracks does not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current item stays the current one.
     */
    void shuffle() {
        // The current item is taken before shuffling and found again with List.indexOf, which
        // relies on AudioItem.equals. With no current item, trackIndex is left unchanged.
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        if (current != null) {
            trackIndex = tracks.indexOf(current);
        }
    }

    String getItemKey(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first track that isSameAs the argument, or -1.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null url never matches, so it gives -1.
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    static boolean isExpandable(Context c, int trackTypesArray, int trackFilesArray) {
        // True if any entry's type is FEED. TrackType.valueOf throws IllegalArgumentException for
        // a name that is not a TrackType constant.
        for (String type : c.getResources().getStringArray(trackTypesArray)) {
            if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    static void reset() {
    }

    /**
     * The tracks list and properties map are new, but they hold the same AudioItem objects and
     * strings, so editing an item shows in both playlists.
     */
    private Playlist copy() {
        Playlist p = new Playlist();
        p.id = id;
        p.title = title;
        p.description = description;
        p.artist = artist;
        p.genre = genre;
        p.coverArt = coverArt;
        p.folder = folder;
        p.url = url;
        p.checksum = checksum;
        p.tracks = new ArrayList<>(tracks);
        p.properties = new HashMap<>(properties);
        p.trackIndex = trackIndex;
        p.positionMillis = positionMillis;
        p.shuffleMode = shuffleMode;
        p.repeatMode = repeatMode;
        p.playerState = playerState;
        p.ownerName = ownerName;
        return p;
    }

    private static AudioItem newItem(String url, String title, String description, AudioItem.TrackType type) {
        AudioItem item = new AudioItem();
        item.url = url;
        item.title = title;
        item.description = description;
        item.type = type;
        return item;
    }

    public static class PlaylistBuilder {
        public String fileKey;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        /**
         * Filled by withResources and, from PlaylistExpander, written directly. Callers only get
         * copies of it through build().
         */
        private final Playlist playlist = new Playlist();

        PlaylistBuilder(Context c) {
        }

        PlaylistBuilder withResources(Context c, int filesArray, int titlesArray, int descriptionsArray, int trackTypesArray) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesArray);
            String[] titles = res.getStringArray(titlesArray);
            String[] descriptions = res.getStringArray(descriptionsArray);
            String[] types = res.getStringArray(trackTypesArray);
            // The arrays are parallel and indexed up to files.length; any shorter array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                playlist.tracks.add(newItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        Playlist build() {
            // Copying keeps repeated build() calls independent of each other. The id comes from
            // fileKey, and the builder's modes and owner override the copied ones.
            Playlist p = playlist.copy();
            p.id = fileKey;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerName = ownerName;
            return p;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. Another thread may set
     * state to CANCELLED to stop a load or a save.
     */
    public static class PlaylistLoader {
        public enum LoaderState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        public long timestamp;
        /**
         * Volatile so that a CANCELLED set from another thread is seen by the load and save loops.
         * begin, end and fail are synchronized and never overwrite CANCELLED.
         */
        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * Null until a load succeeds, unless a playlist is passed to the constructor.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        void load(Context c, String filename) throws IOException {
            // Once cancelled, load returns without reading anything and the state stays CANCELLED.
            if (!begin(LoaderState.LOADING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is buffered in memory, 8192 bytes at a time, before any parsing.
            try (InputStream in = c.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel during the read returns with no error and leaves playlist
                    // unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                fail();
                throw e;
            }
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // str turns both a missing key and a JSON null into null, which matches save
                // leaving null fields out.
                p.id = str(o, "id");
                p.title = str(o, "title");
                p.description = str(o, "description");
                p.artist = str(o, "artist");
                p.genre = str(o, "genre");
                p.coverArt = str(o, "coverArt");
                p.folder = str(o, "folder");
                p.url = str(o, "url");
                p.checksum = str(o, "checksum");
                p.ownerName = str(o, "ownerName");
                // Unknown enum names throw IllegalArgumentException. That is caught below and
                // reported as a broken file, the same as a missing required key.
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.playerState = AudioService.PlayerState.valueOf(o.getString("playerState"));
                p.trackIndex = o.getInt("trackIndex");
                p.positionMillis = o.getLong("positionMillis");
                JSONObject props = o.getJSONObject("properties");
                for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    p.properties.put(key, props.getString(key));
                }
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = newItem(str(t, "url"), str(t, "title"), str(t, "description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = str(t, "artist");
                    item.album = str(t, "album");
                    item.year = str(t, "year");
                    p.tracks.add(item);
                }
                // playlist is replaced only after every track has been parsed, so a cancel or
                // failure part-way keeps the previous one.
                timestamp = o.getLong("timestamp");
                playlist = p;
                end();
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Broken playlist file " + filename, e);
            }
        }

        Playlist build(Context c) {
            return playlist;
        }

        void save(Context c, String filename) throws IOException {
            // Unlike load, a save that is cancelled before it starts throws IOException.
            if (!begin(LoaderState.SAVING)) {
                throw new IOException("Save cancelled");
            }
            String text;
            try {
                JSONObject o = new JSONObject();
                // The stored timestamp is the save time; this method does not update the loader's
                // own timestamp field, and load reads it back from the file.
                o.put("timestamp", System.currentTimeMillis());
                // org.json's put with a null value drops the key, so null fields are absent from
                // the file.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("artist", playlist.artist);
                o.put("genre", playlist.genre);
                o.put("coverArt", playlist.coverArt);
                o.put("folder", playlist.folder);
                o.put("url", playlist.url);
                o.put("checksum", playlist.checksum);
                o.put("ownerName", playlist.ownerName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playerState", playlist.playerState.name());
                o.put("trackIndex", playlist.trackIndex);
                o.put("positionMillis", playlist.positionMillis);
                o.put("properties", new JSONObject(playlist.properties));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        throw new IOException("Save cancelled");
                    }
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("url", item.url);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    // Every track must have a type set, because its name is what gets stored.
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                o.put("tracks", tracks);
                text = o.toString();
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            }
            // Checked again before openFileOutput, which replaces the file's contents; a cancel
            // during serialization leaves the existing file untouched.
            if (isCancelled()) {
                throw new IOException("Save cancelled");
            }
            try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                fail();
                throw e;
            }
            end();
        }

        boolean isRunning() {
            // True only while loading; a save shows as isSaving.
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private synchronized boolean begin(LoaderState s) {
            if (isCancelled()) {
                return false;
            }
            state = s;
            return true;
        }

        private synchronized void end() {
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        private synchronized void fail() {
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }

        private static String str(JSONObject o, String key) throws JSONException {
            // isNull is also true for an absent key.
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds the expanded playlist for a manager's EXPAND: every FEED entry is replaced by the
     * items its podcast feed lists.
     */
    public static class PlaylistExpander {
        public String title;
        public String description;
        public String artist;
        public String genre;
        public String coverArt;
        public String folder;
        public String url;
        public String checksum;
        public List<AudioItem> tracks = new ArrayList<>();
        public Map<String, String> properties = new HashMap<>();
        public int trackIndex = -1;
        public long positionMillis;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Becomes the builder's fileKey, and so the built playlist's id.
         */
        private final String id;
        /**
         * The flags are volatile so cancel() and the status queries can run on a thread other than
         * the one running expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The carried-over tracks followed by the resource entries, each FEED entry replaced by
         * its feed's items. A feed that cannot be read is kept as it is.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is never reset, so isPending stays false after the first expand.
            started = true;
            running = true;
            // The PlaylistBuilder constructor does not use its context, so null is accepted here.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.fileKey = id;
            builder.shuffleMode = shuffleMode;
            builder.repeatMode = repeatMode;
            Playlist p = builder.playlist;
            p.title = title;
            p.description = description;
            p.artist = artist;
            p.genre = genre;
            p.coverArt = coverArt;
            p.folder = folder;
            p.url = url;
            p.checksum = checksum;
            p.properties.putAll(properties);
            p.trackIndex = trackIndex;
            p.positionMillis = positionMillis;
            // Carried-over tracks come first, then one entry per resource string. The four arrays
            // are parallel, indexed by files.length.
            List<AudioItem> entries = new ArrayList<>(tracks);
            for (int i = 0; i < files.length; i++) {
                entries.add(newItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            // Example: entries [A FILE, B FEED listing 3 items, C FILE] give tracks A, B1, B2, B3,
            // C.
            for (AudioItem entry : entries) {
                // A cancel stops before the next entry; tracks already added remain, and the
                // builder is still returned.
                if (cancelled) {
                    break;
                }
                if (entry.type == AudioItem.TrackType.FEED) {
                    try {
                        p.tracks.addAll(readFeed(entry.url));
                    } catch (IOException | XmlPullParserException e) {
                        // A feed that cannot be fetched or parsed stays as its single FEED entry.
                        p.tracks.add(entry);
                    }
                } else {
                    p.tracks.add(entry);
                }
            }
            // Also reached after a cancel, so isRunning turns false in every case without an
            // exception.
            running = false;
            return builder;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !started;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // http and https URLs are fetched with 15 s connect and read timeouts; any other value
            // is an asset path opened through CachePrefs.context.
            if (feedUrl.startsWith("http://") || feedUrl.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                } finally {
                    connection.disconnect();
                }
            }
            try (InputStream in = CachePrefs.context.getAssets().open(feedUrl)) {
                return parseFeed(in);
            }
        }

        /**
         * Each item's title, description and enclosure URL becomes a FILE track.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> items = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            AudioItem item = null;
            // cancelled is checked on every event; a cancel returns the items completed so far.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Items start only at <item>, so channel-level title and description are
                    // ignored while item is null.
                    if ("item".equals(name)) {
                        item = newItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (item != null && "title".equals(name)) {
                        // nextText leaves the parser on the closing title tag, so the loop's
                        // next() continues after it.
                        item.title = parser.nextText();
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (item != null && "enclosure".equals(name)) {
                        // If an item has several enclosures, the last one's url wins.
                        item.url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // Items without an enclosure url are dropped.
                    if (item.url != null) {
                        items.add(item);
                    }
                    item = null;
                }
            }
            return items;
        }
    }
}
