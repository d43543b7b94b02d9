/*
 * Keeps a map of cached audio items for the selected cache file and coordinates the helper
 * services that load, save and download into it. Requests arrive as onStartCommand actions or as
 * direct calls on the bound service. The service starts AudioCacheLoader, AudioCacheSaver,
 * FileDownloader or AudioCacheUpdater with intents, hears their results through four local
 * broadcast receivers, and re-announces the outcomes with its own broadcasts. A static registry
 * keyed by file name lets maps be found by name across service instances. Change and save times
 * decide when a save is needed, and a count of active downloads decides when the service leaves
 * the foreground.
 */
package com.obtato.bhs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache accessors below act on cacheMap, the map for currentFile. Once onDestroy has set it to
 * null they do nothing, or return false, an empty item or an empty path.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Command actions that onStartCommand accepts from intents sent to this service.
     */
    protected static final String ACTION_START = "com.obtato.bhs.AudioCache.action.START";
    protected static final String ACTION_SAVE = "com.obtato.bhs.AudioCache.action.SAVE_CACHE";
    protected static final String ACTION_LOAD = "com.obtato.bhs.AudioCache.action.LOAD_CACHE";
    protected static final String ACTION_SET_ITEM = "com.obtato.bhs.AudioCache.action.SET_ITEM";
    protected static final String ACTION_DOWNLOAD = "com.obtato.bhs.AudioCache.action.DOWNLOAD";
    protected static final String ACTION_DELETE = "com.obtato.bhs.AudioCache.action.DELETE";
    /**
     * Extra keys read from incoming command intents or passed on to helper services and to
     * outgoing broadcasts.
     */
    protected static final String EXTRA_FILE = "com.obtato.bhs.extra.FILE";
    protected static final String EXTRA_STATUS = "com.obtato.bhs.extra.STATUS";
    protected static final String EXTRA_ONLY_IF_CHANGED =
            "com.obtato.bhs.extra.ONLY_IF_CHANGED";
    protected static final String EXTRA_FROM_URI = "com.obtato.bhs.extra.FROM_URI";
    protected static final String EXTRA_TO_PATH = "com.obtato.bhs.extra.TO_PATH";
    protected static final String EXTRA_OVERWRITE = "com.obtato.bhs.extra.OVERWRITE";
    protected static final String EXTRA_AUTOPLAY = "com.obtato.bhs.extra.AUTOPLAY";
    protected static final String EXTRA_AUTOPLAY_INTENT = "com.obtato.bhs.extra.AUTOPLAY_INTENT";
    /**
     * Actions of the local broadcasts this service sends to report status, load, save, download,
     * delete, cancel and error outcomes. Every one of them is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_STATUS_CHANGE = "com.obtato.bhs.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_LOADED = "com.obtato.bhs.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.obtato.bhs.AudioCache.broadcast.SAVED";
    private static final String ACTION_DOWNLOADING = "com.obtato.bhs.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.obtato.bhs.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.obtato.bhs.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DELETED = "com.obtato.bhs.AudioCache.broadcast.DELETED";
    private static final String ACTION_CANCELLED = "com.obtato.bhs.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.obtato.bhs.AudioCache.broadcast.ERROR";
    /**
     * Private extra keys shared with the helper services. EXTRA_FILENAME is also read from SAVE
     * and LOAD commands.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.obtato.bhs.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_TYPES = "com.obtato.bhs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_FILENAME = "com.obtato.bhs.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obtato.bhs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.obtato.bhs.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "com.obtato.bhs.extra.KEY";
    private static final String EXTRA_PATH = "com.obtato.bhs.extra.PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.obtato.bhs.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.obtato.bhs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obtato.bhs.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obtato.bhs.extra.MERGE_AND_DELETE";
    /**
     * Action strings exchanged with the helper services. The downloader's CANCEL and the updater's
     * SET_DOWNLOADED are commands sent to them. The rest are results they broadcast, which the
     * receivers registered in onCreate listen for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.obtato.bhs.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "com.obtato.bhs.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.obtato.bhs.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.obtato.bhs.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.obtato.bhs.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.obtato.bhs.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.obtato.bhs.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.obtato.bhs.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.obtato.bhs.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.obtato.bhs.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.obtato.bhs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.obtato.bhs.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.obtato.bhs.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SET_DOWNLOADED = "com.obtato.bhs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.obtato.bhs.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.obtato.bhs.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.obtato.bhs.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Id of the notification channel used for the download notification, and name of the
     * SharedPreferences file that holds the not-found markers.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix of the preference key that marks a cache file as not found. For example, file
     * "a.cache" gives the key "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Set in onCreate. All outgoing broadcasts and receiver registrations go through this
     * process-local manager, so none of them leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Receives delete outcomes from the map and turns them into a DELETED broadcast, or into an
     * error broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(
                        uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Map for currentFile. The initializer gives it only the map listener; onCreate adds
     * serviceListener. setCurrentFile and the loader receiver later swap in other maps from the
     * registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Dirty tracking, compared by isDirty. lastUpdateTime moves on every status change and every
     * applied load. lastSaveTime moves only when the saver reports SAVED for savingFile.
     */
    private long lastUpdateTime = 0;
    private long lastSaveTime = 0;
    /**
     * Name of the cache file whose map is held in cacheMap. Empty means no file has been selected
     * yet, which makes selectFile merge rather than save.
     */
    private String currentFile = "";
    /**
     * loadingFile and savingFile name the load and the save in flight, so a second request for the
     * same file is not started again. The receivers reset them to empty when the matching result
     * arrives.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Count of downloads holding the service in the foreground. startDownload raises it; the
     * finish, cancel and error handlers lower it and clamp it at zero. At zero a pending save is
     * requested and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download under way. The field is null when the set is empty, so every user
     * checks for null first. isPending uses it to ignore repeat requests and to decide whether a
     * result should lower activeDownloads.
     */
    private Set<String> pendingFiles;
    /**
     * Optional outside listener; serviceListener forwards each status change to it.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Installed on every map this service adopts. Each item status change then marks the cache
     * dirty, is broadcast as STATUS_CHANGE and reaches statusListener.
     */
    private AudioCacheControl.StatusListener serviceListener =
            new AudioCacheControl.StatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItem.CacheState status) {
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastStatus(uri, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(uri, status);
                    }
                }
            };
    /**
     * File to load once the current save ends. The saver receiver loads it after any outcome for
     * savingFile, and loadFile clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * One receiver per helper service. Each is created and registered in onCreate and unregistered
     * in onDestroy; a null field means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static registry of maps by cache file name, created on the first put. Being static, it
     * outlives a single service instance. startSaver places a map here before starting the saver.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Registers the map under the file name, or removes the entry when the map is null. A null or
     * empty file name is ignored.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cacheMap != null)
                    caches.put(file, cacheMap);
                else
                    caches.remove(file);
            }
        }
    }

    /**
     * Returns the map registered for the file. It returns null when the name is null or empty,
     * when the registry does not exist yet, or when no map is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            AudioCacheMap cacheMap = null;
            if (caches != null) {
                cacheMap = caches.get(file);
            }
            return cacheMap;
        }
        return null;
    }

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map carrying serviceListener exists,
     * and registers the four result receivers. Each receiver step checks its field first, so no
     * receiver is registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, and from then on notifications need a
        // created channel. This one is low importance, hidden on the lock screen, and uses no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is replaced too, so the listener set next lands on a map owned by this service
        // rather than on the shared AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // Without this listener, status changes made in the map would neither update
        // lastUpdateTime nor be broadcast.
        cacheMap.statusListener = serviceListener;

        // Listens for the downloader's five result actions. The receiver compares the cache file
        // name each broadcast carries with currentFile.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Empty rather than null marks that no save is in flight, matching the value the
                // saver receiver writes back.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty marks that no load is in flight. loadFile compares each requested name
                // against this value.
                loadingFile = "";
            }
        }

        // Updater results arrive for downloads that were handed to AudioCacheUpdater because their
        // cache file was not current when they finished.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The receivers go first, so no helper result reaches the service while it is being torn down.
     * The save is requested next, while cacheMap and currentFile are still set. Its SAVED
     * broadcast will not reach this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // When the map is dirty, saveIfChanged registers cacheMap under currentFile before
        // starting the saver, so the map outlives this instance.
        saveIfChanged();
        // The map may stay in the static registry. Clearing its listeners stops it from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // With cacheMap null, the public accessors fall back to their neutral results.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action, so the intent and its action must be non-null. START_NOT_STICKY
     * means the system does not recreate a killed service unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE)) {
            // SAVE and LOAD fall back to currentFile when no file name is given. If both are
            // empty, requestSave and loadFile ignore the empty name.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when dirty. For example, lastUpdateTime
            // 5000 and lastSaveTime 4000 saves, while equal times skip. Without the extra the save
            // starts unless that file is already being saved.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty()) {
                requestSave(file);
            }
        } else if (action.equals(ACTION_LOAD)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The overwrite, autoplay and pending-intent extras are passed through unchanged; a
            // missing boolean reads as false.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.
                            getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts a load of another cache file flagged MERGE_AND_DELETE. The loader receiver then
     * merges the in-memory map with that file's map, deletes the file and marks it not found, so a
     * later preload of the same name is skipped. The current file is never preloaded, and the name
     * must be non-null.
     */
    public void preload(String file) {
        if (file.length() > 0) {
            if (!isNotFound(file) && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, file);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the selected cache file; the name must be non-null, and selecting the current file
     * again does nothing. With a current file set, the new file's map is adopted without merging.
     * With no current file yet, setCurrentFile merges in what the in-memory map already holds.
     * When cacheMap is null, the switch happens without any save.
     */
    public void selectFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    // The map is registered and saved under the old name before setCurrentFile
                    // replaces cacheMap. Saving after the switch would write the new file's map
                    // under the old name.
                    requestSave(currentFile);
                } else {
                    setCurrentFile(file, true);
                    return;
                }
            }
            setCurrentFile(file, false);
        }
    }

    /**
     * Static and given a Context, so it needs nothing from the instance. apply() writes the flag
     * in the background.
     */
    private static void markNotFound(Context context, String file) {

        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = NOT_FOUND_PREFIX + file;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the marker written by markNotFound. An absent key or an empty name gives false.
     */
    private boolean isNotFound(String file) {

        boolean notFound = false;
        if (file.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = NOT_FOUND_PREFIX + file;
                notFound = preferences.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Adopts the map registered for the file and attaches this service's listeners to it. When
     * merge is set and that map differs from the current one, the new map's merge is called with
     * the current map. With no registered map, a fresh one is registered and a load is started.
     * currentFile changes last, and the loader receiver applies a plain load only to the file
     * current when its result arrives.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap newCache = getCacheMap(file);
        if (newCache != null) {
            newCache.mapListener = mapListener;
            newCache.statusListener = serviceListener;
            if (merge) {
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.merge(cacheMap);
                }
            }
            cacheMap = newCache;
        } else {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;
            putCacheMap(file, cacheMap);
            loadFile(file);
        }
        currentFile = file;
    }

    /**
     * Starts AudioCacheLoader for the file unless that file is already loading; null and empty
     * names are ignored. Starting the file that was queued clears the queue.
     */
    void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, file);
                loadingFile = file;
                startService(intent);
                if (file.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * Saves currentFile only when dirty, so the calls at the end of downloads and in onDestroy
     * start nothing when nothing has changed.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            requestSave(currentFile);
        }
    }

    /**
     * True while a change is newer than the last confirmed save. Both times start at 0, so a fresh
     * service is clean until its first status change or load.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Always saves whatever map cacheMap holds at the moment, under the name given.
     */
    private void requestSave(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Registers the map under the file name and starts AudioCacheSaver as a foreground service,
     * passing only the file name. A file that is already being saved is skipped. On API 26 and
     * later, a service started this way must call startForeground shortly after it starts.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null) {
            if (!file.equals(savingFile)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                putCacheMap(file, map);
                saver.putExtra(EXTRA_FILENAME, file);
                savingFile = file;
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Reports a status change with the enum constant's name, such as "DOWNLOADING", and the item
     * key in EXTRA_FILE.
     */
    private void broadcastStatus(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    public void setPosition(String file, int position) {
        if (cacheMap != null)
            cacheMap.setPosition(file, position);
    }

    public void setStatus(String file, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(file, status);
    }

    public void setDownloaded(String file, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(file, downloaded);
    }

    /**
     * Without a map, these accessors return CacheItem.empty(), false or an empty path rather than
     * null.
     */
    public CacheItem getItem(String file) {
        if (cacheMap != null)
            return cacheMap.getItem(file);
        else
            return CacheItem.empty();
    }

    public boolean contains(String file) {
        if (cacheMap != null)
            return cacheMap.contains(file);
        else
            return false;
    }

    public boolean isCached(String file) {
        if (cacheMap != null)
            return cacheMap.isCached(file);
        else
            return false;
    }

    public String getCachePath(String file) {
        if (cacheMap != null)
            return cacheMap.getPath(file);
        else
            return "";
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * A URI already pending returns true without starting anything or changing the count.
     * Otherwise activeDownloads is raised and the service enters the foreground only once the
     * downloader is started, so the already-cached path and the paths that return false change
     * neither.
     */
    public boolean startDownload(String uri, boolean overwrite, boolean autoPlay,
                                 PendingIntent autoPlayIntent) {
        if (isPending(uri)) {
            return true;
        }
        // The notification is built before any checks so that startForeground below has it. The
        // shared builder's text is reset because progress updates write a file name into it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // With overwrite false, an existing cached file is reused: its status becomes
                // READY and ALREADY_IN_CACHE carries the stored path. If the map says the item is
                // cached but the file is gone, the code falls through and downloads again.
                if (!overwrite) {
                    if (cacheMap.isCached(uri)) {
                        String path = cacheMap.getPath(uri);
                        if (new File(path).exists()) {
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction(ACTION_ALREADY_IN_CACHE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, uri);
                            intent.putExtra(EXTRA_TO_PATH, path);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                }
                // With caching disabled, nothing is queued and false is returned.
                if (CachePrefs.isCacheEnabled()) {
                    // The item is queued and its target path stored before the downloader starts.
                    // The directory is created first; mkdirs changes nothing when the directory
                    // already exists.
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    File f = new File(cacheMap.getDirectory());
                    f.mkdirs();
                    String path = cacheMap.generatePath(uri);
                    cacheMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // The receiver reads this cache file name back from the downloader's
                    // broadcasts to decide whether a result belongs to the map now held.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP,
                            System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);

                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            EXTRA_UNACCEPTABLE_TYPES, unacceptableTypes);
                    ++activeDownloads;
                    // This fixed notification id is also the one the progress handler reposts, so
                    // progress updates replace this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // The URI is marked pending last, so a repeat call for it now returns true at
                    // the top.
                    addPending(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader gets CANCEL with the URI and
     * the current file name, and its CANCELLED broadcast is handled by the receiver below.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached in the current map, even if its path is empty or its
     * file is already gone. It returns false when the map is missing, the URI is empty, caching is
     * disabled or the item is not cached. An existing file is deleted asynchronously, and true
     * comes back before the delete finishes. The callback then marks the item not downloaded and
     * READY and broadcasts DELETED, or broadcasts an error naming the path.
     */
    public boolean deleteCachedFile(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (CachePrefs.isCacheEnabled()) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getPath(uri);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(uri, false);
                                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(
                                                    uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).
                                        execute(path);
                                return true;
                            } else {
                                // A file that is already gone only needs the map updated; no
                                // DELETED broadcast is sent in this case.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each broadcast helper sends one local broadcast with CATEGORY_DEFAULT and the extras set
     * here.
     */
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message. broadcastErrorMessage below sends the
     * same action but carries a message and a URI.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so text and progress set on it carry over into the next build.
     * setOnlyAlertOnce keeps reposted progress from alerting again, and setOngoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The set is created on the first add, and the receivers set it back to null when its last URI
     * is removed.
     */
    private void addPending(String uri) {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();
        pendingFiles.add(uri);
    }

    /**
     * False for a null URI or when no set exists.
     */
    boolean isPending(String uri) {
        return pendingFiles != null &&
                uri != null &&
                pendingFiles.contains(uri);
    }

    /**
     * Applies downloader results only when the download was started for the current cache file or
     * its URI is in the current map. cacheMap is non-null here because onDestroy unregisters the
     * receivers before clearing it. Each broadcast carries one action, so at most one of the
     * independent blocks below runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String file = intent.
                    getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // After selectFile switches files, results for downloads started under the earlier
            // file count as not current.
            final boolean isCurrent = file != null &&
                    file.equals(currentFile);
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adding to the set again is harmless and makes the URI pending even if
                        // this instance's set did not already hold it.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Decides whether this completion lowers activeDownloads. It always does for
                    // the current file; otherwise only while the URI is still pending, so the same
                    // download is not released twice.
                    boolean releaseForeground = false;
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent arrives in the downloader's broadcast; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (!isCurrent) {
                            if (isPending(uri)) {
                                releaseForeground = true;
                            }
                        } else {
                            releaseForeground = true;
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: with two downloads running, the count goes from 2 to 1 and the
                        // notification stays. The second finish brings it to 0, requests a save if
                        // dirty and removes the foreground notification.
                        if (releaseForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the URI was in the current map. A URI that stayed
                    // pending here is released later by the updater's SAVED result.
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there.
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (file != null && !file.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    UPDATER_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All downloader extras, the autoplay ones included, are copied first.
                            // The cache file name, key and path are then set explicitly.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, file);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            // Started as a foreground service, so on API 26 and later the updater
                            // must call startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // Shows the path's last segment, found after the last slash, or after the
                        // last backslash when there is no slash. For example, "/x/cache/track.mp3"
                        // gives "track.mp3", and a path with neither keeps its whole text.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String contentText = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            contentText = path;
                            int index = contentText.lastIndexOf('/');
                            if (index < 0)
                                index = contentText.lastIndexOf('\\');
                            if (index >= 0)
                                contentText = contentText.substring(index + 1);
                        }
                        // Reposted under the foreground notification's id so it updates that
                        // notification. setProgress takes the byte counts cast to int.
                        Notification notification = getNotificationBuilder().
                                setContentText(contentText).
                                setProgress((int)totalBytes, (int)progressBytes, false).build();
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        // Cancel releases the count only for the current file or a still-pending
                        // URI, the same rule DOWNLOADED uses. The URI leaves pendingFiles before
                        // the count drops.
                        if (isCurrent || isPending(uri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(uri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is forwarded with the URI; without one,
                        // the generic error with an empty file name is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message); errorIntent.putExtra(EXTRA_FILE, uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release rule as for a cancel: the pending entry goes first, then
                        // the count drops, with a save and the end of the foreground state at
                        // zero.
                        if (isCurrent || isPending(uri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(uri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes, ignoring any that are not for savingFile. Each outcome frees
     * savingFile and starts a queued load. Only SAVED advances lastSaveTime, so after a cancel or
     * an error the map stays dirty and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // Example: a change at 5000 and SAVED at 6000 make isDirty false until the
                    // next status change moves lastUpdateTime past 6000.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null &&
                            queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_CANCELLED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null &&
                            queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if (SAVER_ERROR.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null &&
                            queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Results flagged MERGE_AND_DELETE come from preload. The others come
     * from loadFile and matter only for the file that is still current or loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // The merge applies only while the loaded file is not current and its map
                        // is already registered; otherwise nothing happens and no LOADED broadcast
                        // is sent. The loaded file's map has its merge called with the in-memory
                        // map and is adopted as cacheMap. The file on disk and its registry entry
                        // are then dropped, and a not-found marker keeps preload from loading it
                        // again.
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap newCache = getCacheMap(file);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.mapListener = mapListener;
                                    newCache.statusListener = serviceListener;
                                    if (newCache != cacheMap && cacheMap != null) {
                                        newCache.merge(cacheMap);
                                    }
                                    cacheMap = newCache;
                                    // From here on the loaded data is registered under the current
                                    // file name, so the next save writes it there.
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(file);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The merged file is removed on a best-effort basis.
                                        }
                                    }).
                                            execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0) {
                                    if (caches != null)
                                        caches.remove(file);
                                }
                                // Counting the merge as a change marks the map dirty, so the
                                // merged contents get saved under currentFile.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A plain load result applies only if its file is still current.
                        // setCurrentFile with merge then adopts the map registered for it, calling
                        // its merge with the in-memory map when the two differ.
                        if (file.equals(currentFile)) {
                            setCurrentFile(file, true);
                            if (file.equals(queuedFile))
                                queuedFile = "";
                            // Counting the load as a change lets the next saveIfChanged save what
                            // was merged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            }
            // A cancel is reported only for the file that is loading, and it frees loadingFile for
            // a new attempt.
            if (LOADER_CANCELLED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            // During preload, a missing file is only marked so it is not tried again. During a
            // plain load it is reported as a generic error, provided it is the file loading.
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            // Preload errors are dropped; plain load errors are reported the same way as a missing
            // file.
            if (LOADER_ERROR.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcomes for downloads recorded into another cache file. A key still
     * pending here releases the download count, just as a DOWNLOADED result would. SAVED also
     * fires any autoplay intent and broadcasts DOWNLOADED whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancel from the updater only releases a still-pending key; nothing is broadcast
            // for it.
            if (UPDATER_CANCELLED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An updater error is handled like a cancel: a pending key releases the count, and no
            // error broadcast is sent.
            if (UPDATER_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
