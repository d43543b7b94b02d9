/*
 * Robolectric tests for the two track-info tasks: each test seeds the shadow
 * MediaMetadataRetriever with tags or an exception for the exact data source a task will open,
 * runs AssetInfoTask or CacheInfoTask, then waits and drains the main looper before checking what
 * the callback put into results. The cache case also registers an AudioCacheMap in
 * AudioCacheService and removes it afterwards so no other test sees it.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Collects every value passed to the task callbacks, null included; JUnit builds a new
     * instance per test, so each test starts with an empty list.
     */
    private final List<TrackInfo> results = new ArrayList<>();

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        try {
            // Waits for the background work; a timeout throws TimeoutException and fails the test.
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // a cancelled task has no result
        }
        // Runs the queued main-looper work; the tests assert only after this, so a callback
        // delivered through the looper reaches results first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow matches metadata by data source, so the source must be built from the same
     * descriptor, offset and length, or the same URL, that the task opens.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
    }

    private static void assertTags(TrackInfo info) {
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertEquals("Jazz", info.genre);
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence1.wav");
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        AssetInfoTask task = new AssetInfoTask(results::add);
        task.execute(fd);
        finish(task);
        assertEquals(1, results.size());
        assertTags(results.get(0));
    }

    @Test
    public void readsTheTagsOfAURLOrOfTheAudioCachesCopy() throws Exception {
        String url = "http://127.0.0.1:9/music/song.mp3";
        // The URL source is keyed with an empty header map, so the task's lookup of this URL must
        // match that key.
        tag(DataSource.toDataSource(url, new HashMap<String, String>()));
        CacheInfoTask task = new CacheInfoTask(results::add);
        task.execute(url);
        finish(task);
        assertTags(results.get(0));

        CachePrefs.init(RuntimeEnvironment.getApplication());
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, "copy.mp3");
        map.setDownloaded(url, true);
        // Marking the URL as downloaded with a local path makes the second task read the copy
        // instead of the URL.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        try {
            // Only the artist is tagged on the copy, so the null album at 85 shows the tags came
            // from the copy and not from the URL, which still has "Album".
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(map.getPath(url)),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cached band");
            CacheInfoTask cached = new CacheInfoTask(results::add);
            cached.execute(url);
            finish(cached);
            assertEquals("Cached band", results.get(1).artist);
            assertNull(results.get(1).album);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void anUnreadableAssetGivesNullAndACancelledTaskCallsNobody() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence1.wav");
        // Makes reading this source throw, and the task then delivers null to the callback.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new IllegalArgumentException("not audio"));
        AssetInfoTask task = new AssetInfoTask(results::add);
        task.execute(fd);
        finish(task);
        assertEquals(1, results.size());
        assertNull(results.get(0));

        results.clear();
        AssetInfoTask cancelled = new AssetInfoTask(results::add);
        cancelled.execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence1.wav"));
        // finish swallows the CancellationException; the empty list shows a cancelled task never
        // calls back.
        cancelled.cancel(true);
        finish(cancelled);
        assertTrue(results.isEmpty());
    }
}
