/*
 * Runs playlist work on a background worker thread, one request intent at a time: it loads a
 * playlist file, adds tracks from string-array resources to the loaded playlist, and saves a
 * playlist to a file. Results reach other components as local broadcasts carrying filename,
 * playlist id and status extras, and the process-wide static playlist holds the latest loaded or
 * expanded result. Each step writes its status to shared preferences, so the static helpers such
 * as isLoading can answer from any context without a service instance. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the service and the active loader or expander
 * while the worker is still busy.
 */
package com.obtato.bhs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents reach onHandleIntent one after another on a single worker
 * thread, and the service stops itself once the queue is empty.
 */
public class Audio359364_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, and returned by getActionPrefix so
     * receivers can match every broadcast of this service by its prefix.
     */
    private static final String ACTION_BASE = "com.obtato.bhs.Audio359364.PlaylistManager.";
    private static final String EXTRA_BASE = "com.obtato.bhs.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * A value of zero or less turns the age check off; when the extra is absent, the load handler
     * uses one day instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    /**
     * This preferences file holds only the status key, which static readers query through
     * readStatus.
     */
    private static final String PREFERENCES_FILENAME = "com.obtato.bhs.Audio359364.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final long MILLISECS_IN_DAY = 86400000L; // 24 hours * 60 minutes * 60 seconds * 1000 millisecs

    /**
     * Static, so it outlives this service instance and is shared with any code in the process that
     * calls getLoadedPlaylist; the load and expand handlers replace it on success.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    public Audio359364_PlaylistManager() {
        super("Audio359364_PlaylistManager");
    }

    /**
     * Passes a maximum age of zero, which makes loadPlaylist accept the file however old it is
     * instead of using the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio359364_PlaylistManager.class);
        intent.putExtra(Audio359364_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio359364_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when loading succeeds and the file is young enough;
     * otherwise it returns null and leaves the reason in the status field, which the caller puts
     * into its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the file is read, so the time spent loading does not
                // count toward the playlist's age.
                long metadataTimestamp = System.currentTimeMillis();
                // Open the playlist file
                playlistLoader.load(this, filename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    // Get the playlist age in milliseconds
                    long playlistAgeMillis = metadataTimestamp - playlistLoader.timestamp;
                    // For example, with a maximum of 86400000 and a file stamped 3600000 ms before
                    // the read, the age is 3600000 and the playlist is built as FRESH; a stamp
                    // later than the clock gives a negative age and STALE unless the maximum is
                    // zero or less.
                    if ((maxAgeMillis <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Checked outside the branch above so a loader failure overrides any earlier
                // status; a cancelled load sets nothing here and the caller reports it.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This handler must stay ahead of the IOException handler because
                // FileNotFoundException is its subclass; a missing file is reported as NOT_FOUND
                // rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio359364_PlaylistManager.loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, so callers treat an expansion as work in progress on
        // the playlist.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING.
     * The new loader replaces the field, so a cancel or onDestroy during the save acts on the
     * saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // The status is set before the broadcast so a receiver that calls readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(Audio359364_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply so the value is on disk before the next step, and a reader on
     * another thread sees it right after this call returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so each caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio359364_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio359364_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio359364_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING is reported as saving too, since an expansion may end with a save.
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // path relies on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so destroying the
        // service does not cut a save short; any other running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whether it is still pending or already running.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Loading the playlist from a file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent overrides this with
                // zero.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is detected three ways: the service flag, the loader's own
                    // state, or an expander cancelled earlier in this service instance.
                    boolean canceled = (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()))
                            || ((playlistExpander != null) && playlistExpander.isCancelled());
                    if (canceled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load takes precedence over a playlist that may have been
                        // built, so no loaded broadcast is sent in that case.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Set the static playlist
                        loadedPlaylist = playlist;
                        // Broadcast the playlist loaded intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get the playlist id so they can match it against
                        // getLoadedPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Could not load the playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded, for example
                        // NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding the loaded playlist with the tracks listed in the given resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a replacement of the static reference during expansion
                // does not change which playlist is expanded.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each of these IDs defaults to 0 when absent, and getStringArray below needs
                    // each one to name a string-array resource.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String resultFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty result filename turns the save off whatever the flag says; a null
                    // filename keeps the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(resultFilename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // Expand the playlist
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                // The four arrays are read in parallel by the expander, so they
                                // are expected to list the same tracks in the same order.
                                String[] files = r.getStringArray(filesResourceId);
                                String[] titles = r.getStringArray(titlesResourceId);
                                String[] descriptions = r.getStringArray(descriptionsResourceId);
                                String[] trackTypeStrings = r.getStringArray(trackTypesResourceId);

                                // Carry over the loaded playlist's contents
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.genre = currentPlaylist.genre;
                                // The expander starts from the loaded playlist's description,
                                // genre, tracks and properties, so the resource tracks are added
                                // to the existing ones.
                                playlistExpander.tracks = currentPlaylist.tracks;
                                playlistExpander.properties = currentPlaylist.properties;

                                // Add the tracks specified in the resources and build the playlist
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The audio service is told about the old playlist before the static
                        // reference is replaced with the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Remove the un-expanded playlist from the audio service
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // Set the static playlist
                        loadedPlaylist = playlist;
                        // Broadcast the playlist expanded intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion even if the save then fails; the status moves on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, resultFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a loaded playlist; without one, the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently in the static field; savePlaylist reports
                // ERROR_SAVING if none has been loaded.
                setStatus(PlaylistStatus.SAVING);
                // Saving the static playlist as the specified filename
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still handling an earlier request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, and onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
