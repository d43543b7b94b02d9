/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, driven by PLAY, PAUSE, STOP,
 * PREV and NEXT intents. It reports state, position, track changes, now-playing text and errors as
 * local broadcasts. Every track passes through startTrack: the old player is released and a new
 * one is prepared asynchronously from the audio cache, a packaged asset or the URL, and its
 * listeners ignore callbacks from any player that has since been replaced. Only setState changes
 * the state; it also broadcasts the change, runs the once-a-second position tick while playing,
 * and moves the service in and out of the foreground. A PLAY for a playlist the service does not
 * hold waits until onPlaylistLoaded delivers that playlist on the main thread.
 */
package com.obtato.bhs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, driven by intents from the screens, and tells them about
 * every change through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared. hasTrack counts only Playing and Paused,
     * so duration and position are asked of the player only in those states.
     */
    public enum PlayerState {Preparing, Stopped, Playing, Paused}

    private static final String ACTION_PLAY = "com.obtato.bhs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obtato.bhs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obtato.bhs.audio.action.STOP";
    private static final String ACTION_PREV = "com.obtato.bhs.audio.action.PREV";
    private static final String ACTION_NEXT = "com.obtato.bhs.audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = "com.obtato.bhs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obtato.bhs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obtato.bhs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obtato.bhs.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.obtato.bhs.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.obtato.bhs.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.obtato.bhs.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obtato.bhs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obtato.bhs.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.obtato.bhs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.obtato.bhs.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obtato.bhs.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static calls; main thread only. */
    private static AudioService instance;

    /**
     * Index that play falls back to when the requested one is not valid for the playlist, such as
     * the -1 that onPlay reads when the intent has no track index.
     */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * autoStart, waitingPlaylistId and waitingIndex are set together by onPlay for a PLAY naming
     * another playlist. onPlaylistLoaded clears the id and plays waitingIndex only if autoStart is
     * still set.
     */
    private boolean autoStart;
    private String waitingPlaylistId;
    private int waitingIndex;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True only when the source is neither a cached copy nor an asset; isStreaming also requires a
     * state other than Stopped.
     */
    private boolean streaming;

    /**
     * Reposts itself every second only while Playing. setState removes it on every change, so at
     * most one chain of ticks runs.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Cache settings must be readable before any track is played.
        CachePrefs.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so an instance that set itself in a later onCreate
        // is not wiped.
        if (instance == this) {
            instance = null;
        }
        // Drops any pending position tick before the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            move(false);
        } else if (ACTION_NEXT.equals(action)) {
            move(true);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStoppedOrPreparing() {
        return state == PlayerState.Stopped || state == PlayerState.Preparing;
    }

    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    String getTrackTitle() {
        if (state != PlayerState.Stopped && currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getDuration() {
        // -1 when there is no prepared track, and the same holds for getPosition.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // Broadcasts the target position at once instead of waiting for the next tick.
            sendPosition(ms);
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    /**
     * Called by a manager's worker thread after a load: the service plays the playlist when a
     * PLAY is waiting for it.
     */
    static void onPlaylistLoaded(final Playlist p) {
        // Posted to the main thread because the caller is a worker thread and the service's fields
        // are used on the main thread. A playlist whose id does not match the waiting one is
        // ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && p != null && p.id != null && p.id.equals(service.waitingPlaylistId)) {
                    service.waitingPlaylistId = null;
                    service.playlist = p;
                    if (service.autoStart) {
                        service.autoStart = false;
                        service.play(service.waitingIndex);
                    }
                }
            }
        });
    }

    /**
     * Called by a manager after an expansion with the playlist as it was before; nothing to do,
     * as the screen hands the expanded playlist over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist unexpanded) {
    }

    private void onPlay(Intent intent) {
        // -1 when the intent has no index; play then falls back to startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no playlist id, or with the id of the held playlist, plays from the held
        // playlist right away.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The screen that owns this playlist is gone: have its manager load it, then play.
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            autoStart = true;
            // The owning screen's load intent makes its manager load the playlist. If the intent
            // was cancelled, the wait id is cleared so that no later load is taken for this
            // request.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1 with startIndex 0 on a 3-track playlist plays track 0. If startIndex
        // is not valid either, nothing happens.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Resumes the paused player instead of reloading when the index is unchanged and the item
        // there is still the same track (same type and url).
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // Releasing first keeps a single live player. The listeners below compare mp with player,
        // so late callbacks from a released player are dropped.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED goes out before preparation, so screens can show the new item while it
        // loads.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    mp.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    move(true);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // onCompletion, which would move to the next track.
                return true;
            }
        });
        try {
            setDataSource(currentItem);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        sendNowPlaying(getTrackTitle());
        // Playback starts in onPrepared. Until then the state is Preparing and the screens already
        // have the title.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        // Source priority: a cached copy first, then an asset under playlist.folder, then the url
        // as a stream. Example: folder "tracks" and url "a.mp3" open the asset "tracks/a.mp3".
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(item.url)) {
            player.setDataSource(map.getPath(item.url));
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The player does not need this descriptor after setDataSource returns, so it is
                // closed even on success.
                fd.close();
            }
        } else {
            streaming = true;
            player.setDataSource(item.url);
        }
    }

    /**
     * NEXT, PREV and the end of a track: moves through the playlist as its repeat mode says. Going
     * forward past the last track with repeat off stops.
     */
    private void move(boolean forward) {
        // Does nothing without a playlist or with an empty one.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (forward) {
            // Example: in a 5-track playlist at index 4 with repeat OFF, NEXT or the end of the
            // track stops playback. Otherwise advance picks the next index, while PREV always goes
            // through previous().
            if (playlist.repeatMode == Playlist.RepeatMode.OFF && index == playlist.size() - 1) {
                stop();
                return;
            }
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        startTrack(playlist.getCurrentIndex());
    }

    private void pause() {
        // Only a playing track can pause; a PAUSE while Preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The player is always released, but the state broadcast and the cleared now-playing text
        // go out only once, so a repeated STOP sends nothing.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            sendNowPlaying("");
        }
    }

    /**
     * A track that cannot play: the player stops and the screens get the reason.
     */
    private void fail() {
        // Empty title when there is no item or it has none, so the error message can always be
        // formatted.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        send(intent);
        // The tick is removed before it is posted again, so one chain runs while Playing and none
        // in any other state.
        handler.removeCallbacks(positionTick);
        if (newState == PlayerState.Playing) {
            handler.post(positionTick);
            // Playing runs in the foreground with a notification. Paused leaves the foreground but
            // keeps the notification, and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    private Notification buildNotification() {
        // Android O and later need a channel before a notification can use it; creating one that
        // already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle());
        if (playlist != null && playlist.ownerName != null) {
            // Tapping the notification opens the playlist's owner screen by class name, with
            // fromNotification set.
            Intent screen = new Intent().setClassName(this, playlist.ownerName);
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        send(intent);
    }

    private void sendNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, so receivers can filter on it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
