/*
 * Runs playlist load, expand and save requests on a background worker thread, reporting each
 * outcome as a local broadcast whose action starts with the shared prefix. Each step records a
 * status both in a field and in private SharedPreferences, so the static query helpers can read it
 * from any context without reaching the service. Loaded or expanded playlists go into a static
 * field that later EXPAND and SAVE requests read, so an expand needs a prior load or
 * setLoadedPlaylist. A CANCEL request is caught in onStartCommand on the main thread, where it
 * flags the running loader and expander that the worker checks after each step.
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

public class Audio359365_PlaylistManager extends IntentService
{
    /**
     * Also the prefix of every broadcast action sent here; receivers get it through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.obtato.bhs.Audio359365.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.obtato.bhs.Audio359365.PlaylistManager";

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * needs a positive age; the one-day default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio359365_PlaylistManager.class);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Assigned in onCreate; every broadcast goes through it, so it must not be used before then.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives the service instance between requests; LOAD and EXPAND write it and
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audio359365_PlaylistManager()
    {
        super("Audio359365_PlaylistManager");
    }

    /**
     * The current status of the PlaylistManager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Returns the built playlist only when the loader finished and the saved copy is fresh;
     * otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     * Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give age
     * 90,000,000, which exceeds the limit, so status becomes STALE and nothing is built.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                loader.load(Audio359365_PlaylistManager.this, filename);

                // The playlist is built only when the loader was neither cancelled nor
                // failed. Otherwise the method returns null, with ERROR_LOADING for a failed
                // load and no status change for a cancelled one.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, is treated as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.build(Audio359365_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works while the service is stopped; UNKNOWN when no status
     * was ever stored. valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE request works on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all end at ERROR_SAVING with an error broadcast. The early
     * return on success keeps the error lines for failures only.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set again here because the EXPAND path reaches this method without going through the
            // SAVE branch; onDestroy reads it to leave a running save alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(Audio359365_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent playlistIntent = new Intent();
                playlistIntent.setAction(Audio359365_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(playlistIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call from any context right afterwards sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure occurred; filename and
     * playlist ID go in only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(
                Audio359365_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(playlistIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These helpers all read the persisted status rather than the instance field, so callers need
     * no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags a running loader as cancelled unless a save is under way, so an active save runs to
     * completion; a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a cancel that arrives during the load
                // discards even a successfully built playlist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                                Audio359365_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist changes only on a successful load; failures leave
                        // the previous one in place.
                        loadedPlaylist = playlist;
                        playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);
                        playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                else
                {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(
                            Audio359365_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.STATUS", status.name());
                    playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(playlistIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field so the whole expansion works on one
                // playlist.
                Playlist origPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                String filename = null;
                boolean saveAfterExpanding = false;

                if (origPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = origPlaylist.id;

                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException.
                int filesResourceId = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so saving can be requested with no filename;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Checked before the resource arrays are read, so a request queued after a cancel
                // does no work.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);

                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copies these fields so the expanded playlist keeps the original's
                            // folder, URL, title and checksum.
                            expander.folder = origPlaylist.folder;
                            expander.url = origPlaylist.url;
                            expander.title = origPlaylist.title;
                            expander.checksum = origPlaylist.checksum;

                            expandedPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancel that lands during expand() discards its result and reports
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(origPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                                Audio359365_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the static playlist means a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;

                        playlistIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }

                    // Runs on the same worker thread, so status goes EXPANDED, then SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }

                    return;
                }

                // Reached when getResources() returned null or expand() built nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last LOAD, EXPAND or setLoadedPlaylist left; a null playlist
                // ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker is still busy. The cancel intent is still passed to super and
     * queued, where onHandleIntent ignores it; stopSelf() asks the service to stop, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
