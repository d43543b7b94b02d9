/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by action intents, and reports each outcome as a local broadcast carrying a filename,
 * playlist id or status name. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving queries can read it
 * without a service instance. The finished playlist sits in a static field that links the jobs:
 * EXPAND and a plain SAVE both work on whatever the last successful LOAD or EXPAND stored there. A
 * CANCEL intent is caught on the main thread in onStartCommand and sets flags that the worker
 * checks after each step.
 */
package com.obtato.bhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtato.bhs.Playlist.PlaylistExpander;
import com.obtato.bhs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio359368_PlaylistManager extends IntentService {
    /**
     * The returned prefix starts every ACTION_ and BROADCAST_ string below, but not the EXTRA_
     * keys, which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.obtato.bhs.Audio359368.PlaylistManager.";
    }

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand, so it can reach a job that is already running.
     */
    private static final String ACTION_LOAD = "com.obtato.bhs.Audio359368.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obtato.bhs.Audio359368.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obtato.bhs.Audio359368.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obtato.bhs.Audio359368.PlaylistManager.action.CANCEL";

    /**
     * Keys for the extras read from incoming intents and written onto outgoing broadcasts; STATUS
     * carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.obtato.bhs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.obtato.bhs.PlaylistManager.extra.STATUS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in the same process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.obtato.bhs.Audio359368.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcaster;
    /**
     * Being static, this outlives a single service instance and hands the playlist from a LOAD to
     * a later EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Only the CANCEL branch writes this, and it is never set back to false, so any later LOAD or
     * EXPAND on the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio359368_PlaylistManager() {
        super("Audio359368_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike a missing extra, which
     * onHandleIntent treats as one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio359368_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a built playlist only when the loader neither failed nor was cancelled and the data
     * is fresh enough; every other path returns null with the status set to the reason.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long readTime = loader.timestamp;
                    // For example, with a max age of 86400000, a start time of 1000000000 and a
                    // stored timestamp of 900000000, the age is 100000000, which is above the
                    // limit, so the status becomes STALE and null is returned; a timestamp later
                    // than the start time gives a negative age and is also stale.
                    final long loadAge = startTime - readTime;
                    if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Checked apart from the branch above so that a failed load ends as ERROR_LOADING
                // whatever else happened.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet;
     * valueOf throws if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.obtato.bhs.Audio359368.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return playlistStatus;
    }

    /**
     * commit writes synchronously, so a status read through getStatus right after this call
     * already sees the new value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences preferences = getSharedPreferences("com.obtato.bhs.Audio359368.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller sets the status first and this broadcast
     * carries the reason.
     */
    private void broadcastError(final String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand job may end
     * by saving.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running is marked cancelled when the service is destroyed, unless
        // the status shows a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isSaving())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy, so setting the flags here
            // is how a running job learns it was cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also arrives in onHandleIntent later,
        // where none of the branches matches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // After loading, all three cancel sources are checked, so a cancel that
                    // arrives while loading wins over a playlist that was built anyway.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is only replaced after a successful, uncancelled
                            // load; failures leave the previous one in place.
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentPlaylistLoaded);
                        }
                    } else {
                        // Sent for STALE, NOT_FOUND and ERROR_LOADING alike; the STATUS extra
                        // tells receivers which of them applied.
                        final Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentPlaylistNotLoaded);
                    }
                } else {
                    // A missing or empty filename never reaches the loader and is reported as a
                    // load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken because other code may change the static field through
                // setCurrentPlaylist while this job runs.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    final String filename;
                    Playlist expandedPlaylist = null;
                    // All four resource ids must be supplied, because a missing extra gives 0 and
                    // that id is passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the expand has succeeded.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                final String [] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the tracks already in the loaded
                                // playlist before the resource arrays are applied.
                                expander.tracks = unexpandedPlaylist.tracks;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reaches the expander while it runs is reported as
                    // CANCELLED_EXPANDING, even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers that call getCurrentPlaylist see the new version.
                            currentPlaylist = expandedPlaylist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intentPlaylistExpanded);
                        }
                        // The save runs on this same worker thread, so its SAVED or ERROR_SAVING
                        // status overwrites EXPANDED before the next job starts.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the last load or expand left in the shared field; if that field
                // is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename before it touches the loader; on success
     * it broadcasts SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loading one in the shared field, so CANCEL and
            // onDestroy act on whichever job is current.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intentPlaylistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The playlist set here is the one that the next EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
