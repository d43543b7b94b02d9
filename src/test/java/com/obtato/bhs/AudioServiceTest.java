/*
 * Drives AudioService by calling onStartCommand with play, pause, next, previous and stop intents,
 * then idles the main looper so posted work runs and the clock advances. Robolectric's shadow
 * media player stands in for real playback: setUp gives every source a 10-second duration and
 * records the last player created. A LocalBroadcastManager receiver keeps every broadcast and each
 * STATE extra, so the tests can check the order of states and the latest broadcast of an action.
 * The playlist comes from resources with its first track taken out, leaving remote tracks.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.obtato.bhs.extra.";
    /**
     * URL of the playlist's track 0 after setUp, so playing index 0 is expected to set exactly
     * this data source.
     */
    private static final String REMOTE = "http://localhost:8765/audio/morning2.mp3";
    private static final String BAD = "http://127.0.0.1:9/bad.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    private AudioItem asset;
    private MediaPlayer lastPlayer;
    private ShadowMediaPlayer lastShadow;

    @Before
    public void setUp() {
        // 10 s for every source: the bundled asset, the remote file, the cached copy.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Holds the newest player and shadow, so a test can check the data source or whether a
        // resume reused the same player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            lastPlayer = player;
            lastShadow = shadow;
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.obtato.bhs.broadcast." + action);
        }
        // Without this category, broadcasts that carry CATEGORY_DEFAULT would not match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.fileKey = "Audio359362/key";
        playlist = builder.withResources(app, R.array.Audio359362_track_files, R.array.Audio359362_track_titles,
                R.array.Audio359362_track_descriptions, R.array.Audio359362_track_types).build();
        // Remote files only (no decoder, no network): [remote, BAD, remote]; the asset test puts the asset back.
        asset = playlist.tracks.remove(0);
        playlist.getItem(1).url = BAD;
        playlist.getItem(2).url = "http://127.0.0.1:9/three.mp3";
        // The two edited tracks are marked as files, so all three tracks take the remote-file
        // path.
        playlist.getItem(1).type = playlist.getItem(2).type = AudioItem.TrackType.FILE;
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // playsTheCachedCopy registers a map under this name; clearing it keeps later tests from
        // playing a cached copy.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // An index of -1 sends no track index, as pause, stop, next and prev do.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        // Called directly on the created service, then the looper is idled so prepare and the
        // state broadcasts go through before the test checks them.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        command(service.getPlayAction(), index);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.obtato.bhs.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsAnAssetThenAStream() {
        playlist.tracks.set(1, asset);
        play(1);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Morning Bundled Track", service.getTrackTitle());
        assertEquals("Morning Bundled Track", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertNotNull(last("POSITION_CHANGED"));
        assertTrue(service.hasTrack());
        assertEquals(10000, service.getDuration());
        // The bundled asset is not streamed; the remote track played next is.
        assertFalse(service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());

        play(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), lastShadow.getDataSource());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void playsTheCachedCopy() {
        AudioCacheMap map = new AudioCacheMap(null);
        // Marks the remote URL as downloaded to a local path, so playing track 0 uses that path
        // and is not streamed.
        map.setPath(REMOTE, "two.mp3");
        map.setDownloaded(REMOTE, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        play(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(map.getPath(REMOTE)), lastShadow.getDataSource());
    }

    @Test
    public void pauseResumeAndStop() {
        play(0);
        // Three seconds of fake time pass while playing, so the paused position is at least 3000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 3000);
        MediaPlayer player = lastPlayer;

        play(0);
        assertTrue(service.isPlaying());
        // Playing the paused track resumes the same player at the same position instead of
        // preparing a new one.
        assertSame(player, lastPlayer);
        assertEquals(position, service.getPosition());

        command(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertFalse(service.hasTrack());
        // Stopping clears the track: position -1, the no_track title and empty now-playing text.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextPrevAndTrackEndFollowRepeatMode() {
        play(1);
        // 10.5 s passes the end of the 10 s track, so the track-end handling moves on to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("the end of a track plays the next", 2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        command(service.getNextAction(), -1);
        assertEquals("OFF: next after the last stops", "Stopped", states.get(states.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With ALL_TRACKS, next from the last track wraps to 0, and prev from 0 wraps to the last
        // track, 2.
        command(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 2 both for next and for the end of the track.
        command(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertFalse(service.hasTrack());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void trackThatFailsToPrepareSendsError() {
        // With a preparation delay of -1, preparation never completes, so the state stays
        // Preparing until the test fires the error listener.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, -1));
        play(1);
        assertEquals(List.of("Preparing"), states);
        lastShadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Preparing", "Stopped"), states);
        // The error names the title of the track at index 1.
        assertEquals(app.getString(R.string.unable_to_play_track, "Morning Live Stream"),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStoppedOrPreparing());
    }

    @Test
    public void seekMovesThePosition() {
        play(0);
        // A seek delay of 0 lets the seek complete on the next idle; clearing broadcasts first
        // makes sure last finds the seek's broadcast.
        lastShadow.setSeekDelay(0);
        broadcasts.clear();
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        Intent load = new Intent("com.obtato.bhs.Audio359362.PlaylistManager.action.LOAD")
                .setClassName(app, "com.obtato.bhs.Audio359362_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "other");
        // A different playlist id with a load PendingIntent: the service starts the loader and
        // plays nothing yet.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        Playlist other = playlist;
        playlist = new Playlist();
        playlist.id = "other";
        playlist.tracks.addAll(other.tracks);
        // Delivering a playlist with the awaited id makes the service switch to it and play the
        // requested index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }
}
