package com.obtato.bhs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row-click and
 * row-context-menu listener for PlaylistAdapter, so taps and long-presses on rows arrive in
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio359418 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when no track text is available.
     */
    int appNameRes = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean active = true;

    private static String getEventName() {
        // Lower-casing gives the fixed value "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359418_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True while the track-info summary is meant to be showing; it is saved in the bundle, and
     * onCreate asks for a playlist reload with an age limit of 0 when it or a restored pending
     * item is set.
     */
    boolean showingTrackInfo;

    /**
     * IDs for the showDialog, onCreateDialog and onPrepareDialog mechanism: the summary dialog
     * shows loaded track info, and the getting-info dialog is the progress dialog shown while it
     * loads.
     */
    private static final int SUMMARY_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_STREAM_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESTART_ITEM = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Last text given to setTrackTitleText; it is saved as StatusText and compared with the
     * no_track string when the player stops.
     */
    private String nowPlayingText;

    private LocalBroadcastManager localBroadcastManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then, and the flag survives recreation in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Created with the no-argument constructor while the activity is constructed, so posted
     * runnables run on that thread's looper, which for an activity is the main thread.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * Colours for active and inactive transport icons; both start equal, and applyToolbarColors
     * replaces them from the toolbar theme or the swatch text colour.
     */
    private int normalTint = 0xDFFFFFFF;
    private int dimmedTint = 0xDFFFFFFF;
    private int displayRotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready, read from the
     * AutoPlayTrack extra; -1 means none. autoPlayPending asks for row 0 instead, and both are
     * cleared after use.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Playlist this screen shows. The player connection and the playlist-manager receiver may
     * replace it with the service's or the manager's object, so the adapter and the service can
     * end up sharing one instance.
     */
    private Playlist playlist;

    /**
     * These flags gate both the context-menu entries and their handlers; with these values, only
     * track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu and pins it to the action bar.
     */
    private boolean shareMenuShown = true;

    private AudioCacheControl cacheTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedOnConfigChange;

    /**
     * Bound player service, null until playlistServiceConnection connects and again after
     * onDestroy; uses check it directly or go through isCurrentPlaylistPlaying, which is false
     * while it is null.
     */
    private AudioService audioService;

    /**
     * Background pass that brings the cache service's records for this playlist in line with the
     * files on disk and the player's current track, then redraws the rows if anything changed. The
     * cache connection sets the activity field before execute, and nothing is done unless both the
     * playlist and the cache service exist.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio359418 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns a Boolean telling onPostExecute whether any record was changed; the loops stop
         * early once the task is cancelled, which onStop does.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean enableCache = CachePrefs.isCacheEnabled();
                final boolean enableQueue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item only counts when the service is on this same playlist;
                    // otherwise rows are compared with AudioItem.empty().
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i=0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record flagged as downloaded keeps the flag only when caching
                                // is enabled and its stored path resolves to an existing file;
                                // with caching turned off in CachePrefs, validFileName is false,
                                // so the flag is cleared and the rows are redrawn. A record whose
                                // state is DOWNLOADED but whose flag is unset gets the flag back
                                // if the file exists, or has its state reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    boolean validFileName
                                            = enableCache
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                    if (!validFileName) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFileName
                                            = enableCache
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                    if (validFileName) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // When auto-download is on, queued items are downloaded here,
                                // skipping live and non-downloadable items. A PLAYING or STREAMING
                                // mark on any other row becomes STOPPED, so only the player's
                                // current track shows as active.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (enableQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)){
                                    // track is marked as playing/streaming but is not the current one
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The row the player is on gets STREAMING, PLAYING or PAUSED from the
                            // service's live state; a stopped player leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // no player, still validate files
                    final int count = activity.playlist.size();
                    // Same file checks as above, without the queue and player-state steps that
                    // need the service.
                    for (int i=0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            if (activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean validFileName
                                            = enableCache
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                    if (!validFileName) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFileName
                                            = enableCache
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                    if (validFileName) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        /**
         * Runs on the main thread, which is why the adapter refresh happens here rather than in
         * doInBackground.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean cacheChanged = (Boolean)result;
            // Skipped once cancelled, which onStop does when the screen goes away.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Formats an item as its title, then the non-empty artist, album and year in parentheses, then
     * the URL, and wraps the result in the listening_to string. Example: title "Song", artist "A",
     * no album, year "1999" and URL "u" give "Song (A, 1999) u". Without a title only the URL is
     * used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String currentTitle = audioItem.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                boolean hasAuthor = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                final String currentAuthor = audioItem.artist;
                final String currentAlbum = audioItem.album;
                final String currentYear = audioItem.year;

                if (currentAuthor != null && currentAuthor.length() > 0)
                    hasAuthor = true;

                if (currentAlbum != null && currentAlbum.length() > 0)
                    hasAlbum = true;

                if (currentYear != null && currentYear.length() > 0)
                    hasYear = true;

                text = currentTitle;

                // The parentheses appear only when at least one of the three parts is present, so
                // a bare title gets none.
                if (hasAuthor || hasAlbum || hasYear)
                    text += " (";

                if (hasAuthor) {
                    text += currentAuthor;
                    if (hasAlbum)
                        text += ", " + currentAlbum;
                    if (hasYear)
                        text += ", " + currentYear;
                } else if (hasAlbum) {
                    text += currentAlbum;
                    if (hasYear)
                        text += ", " + currentYear;
                } else if (hasYear) {
                    text += currentYear;
                }

                if (hasAuthor || hasAlbum || hasYear)
                    text += ")";

                // When the item has a URL, it follows the text after a single space.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.url;
                }
            } else {
                final String currentPath = audioItem.url;
                if (currentPath != null && currentPath.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for external-storage write access and then starts SetRingtoneService for the row. The
     * request code and row are stored first because the answer arrives later in
     * onRequestPermissionsResult; they stay set only while the rationale dialog or a system
     * request is outstanding.
     */
    private void requestPermissionThenSet(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the permission request is made only after
            // the user accepts that dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The negative button calls this same listener (see
                                // showPermissionRationale), so any button other than the positive
                                // one drops the pending request.
                                boolean requested = false;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio359418.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        requested = true;
                                        break;
                                    }
                                }
                                if (!requested) {
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale, the system dialog is shown straight away, and its answer
                // comes back with requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the request code is mapped to its RingtoneManager
            // type and the service starts at once. Other codes do nothing beyond clearing the
            // pending state.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE: {
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION: {
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM: {
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sends the playlist manager a LOAD request for the saved playlist file with an age limit. The
     * receiver handles PLAYLIST_LOADED by adopting the manager's playlist, and PLAYLIST_NOT_LOADED
     * by expanding a new one.
     */
    private void loadPlaylistIfStale(final long staleTime) {
        final Intent intent = new Intent("com.obtato.bhs.Audio359418.PlaylistManager.action.LOAD", null, Audio359418.this,
                Audio359418_PlaylistManager.class);
        // SAVE and EXPAND use the same file name, so all three requests work on one stored
        // playlist.
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359418_playlist.json");
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
        startService(intent);
    }

    /**
     * True only for a non-null URL other than the one whose metadata load last failed, so a
     * failing live stream is not fetched again until a different one fails.
     */
    private boolean isNewBadHtml(final String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Changing system sounds needs the write-settings grant, which is given on a system settings
     * screen rather than in a permission dialog. Accepting the rationale opens that screen for
     * this package, and onActivityResult then checks the grant and carries the stored request on
     * to requestPermissionThenSet.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        boolean requested = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.obtato.bhs"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                requested = true;
                                break;
                            }
                        }
                        if (!requested) {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one on screen. Null or
     * empty messages are ignored.
     */
    private void showToastMessage(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio359418.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes normalTint. Every other mode resets the shuffle
     * drawable and takes dimmedTint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        // Looked up on each call, so a missing button, for example when the controls stub was not
        // inflated, is simply skipped.
        final ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimmedTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimmedTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, reshuffling on SHUFFLE, then
     * updates the icon, stores the mode under PLAYLIST_MODE and shows the message. getShuffleMode
     * reads that stored value, so the preference, not the playlist, decides what the toggle does
     * next.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold a different playlist object, or none.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() :null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is shuffled separately only when it does not share the
                    // source of this screen's playlist, which was shuffled just above.
                    if (!servicePlaylist.sameSource(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a read of PLAYLIST_MODE straight afterwards sees
                // the new value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToastMessage(message);
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter applied last wins, so ALL_TRACKS ends up with normalTint on the
                    // plain repeat icon and differs from ONE_TRACK only by its drawable.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio359418.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat mode is pushed to the service and to this playlist, stored under REPEAT_MODE where
     * getRepeatMode reads it, and shown on the icon. Unlike shuffle, nothing has to be reordered.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToastMessage(message);
    }

    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by its which argument; a back
        // press or other cancel goes to cancelListener instead.
        new androidx.appcompat.app.AlertDialog.Builder(Audio359418.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is offered only when the player is playing and its playlist is this one, so a
        // service playing another playlist leaves Play visible here. Both buttons are looked up
        // lazily and cached.
        final boolean canPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton  = findViewById(R.id.play);
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pass -1 to take the tint from the toolbar_theme attribute; any other value is used directly
     * as the colour. Play, pause, previous, next and the time labels get normalTint. The shuffle
     * and repeat indicators get dimmedTint, which is derived from the same theme style.
     */
    private void applyToolbarColors(final int textColor) {
        // -1 is the sentinel for reading the primary text colour of the toolbar_theme style; a
        // missing style (resource 0) keeps the previous normalTint.
        if (textColor == -1) {
            final int toolbarThemeRes = ThemeUtils.resolveThemeRes(Audio359418.this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFromRes(Audio359418.this, toolbarThemeRes));
            }
        } else {
            normalTint = textColor;
        }

        // a toolbar theme style gives the dimmer tint for inactive indicators
        dimmedTint = normalTint;
        // dimmedTint becomes the style's secondary text colour, with normalTint passed as the
        // fallback; with no style, the two stay equal.
        final int toolbarThemeRes = ThemeUtils.resolveThemeRes(Audio359418.this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            dimmedTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFromRes(Audio359418.this, toolbarThemeRes), normalTint);
        }

        final ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalTint);
        }
        final TextView elapsedView = findViewById(R.id.time_current);
        if (elapsedView != null) {
            elapsedView.setTextColor(normalTint);
        }
        final ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimmedTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimmedTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView durationView = findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(normalTint);
        }
    }

    /**
     * Playback state is not checked here: the result is true whenever the bound service holds a
     * playlist that isSameAs this screen's, whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. They are
     * updated only when the service holds this screen's playlist; otherwise the seek bar is
     * disabled and the other views are left as they are.
     */
    private void updatePlayerUi() {

        // Fetched again on each call, because onStop nulls the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop and after playTrackAt, so the title is taken
                    // from the service only on those refreshes and otherwise comes from the
                    // broadcasts.
                    if (titleView == null)
                        setTrackTitleText(audioService.getTrackTitle());
                    String time;
                    final int pos = audioService.getPosition();
                    // -1 from the service means no position yet, which is shown as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setElapsedTimeText(time);
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress loop only while playing; progressUpdater
                    // keeps rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only while
                // the service still holds this playlist; the elapsed label follows the thumb
                // whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // The check is repeated because the service may have switched
                                // playlists after this listener was installed.
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setElapsedTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's play state only on this path; with another playlist
                // they keep their current visibility.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * The spinner lives in the refresh item's action view. If onCreateOptionsMenu has not run yet,
     * the request is remembered in progressWhenReady and replayed there.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the deferred flag stops a later menu build from restarting the spinner.
        progressWhenReady = false;
    }

    /**
     * Also records the text in nowPlayingText, which is saved for recreation and checked when the
     * player stops.
     */
    private void setTrackTitleText(final String text) {
        nowPlayingText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setElapsedTimeText(final String text) {
        if (elapsedTimeView == null)
            elapsedTimeView = findViewById(R.id.time_current);
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Request codes for the storage permission, one per target sound type, so
     * onRequestPermissionsResult knows which type to set. The write-settings screen uses its own
     * code, 50, through onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The request code and playlist row waiting on a permission answer; -1 in either means nothing
     * is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
     * while paused; the state receiver starts the blinker on Paused, and on other states it stops
     * it and restores visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedTimeView != null) {
                elapsedTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag changes only while the label exists, and because it starts false, the
                // first tick hides the label.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service reports playing, moving the seek bar and the
     * elapsed label. The chain ends once playback stops, or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String time;
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setElapsedTimeText(time);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs when the AudioService bind completes: it takes the service from the binder's reference,
     * refreshes the player views and starts blinking if paused. It then reconciles playlists: an
     * empty service gets this screen's playlist, and a service already on the same playlist lends
     * its object to this screen and the adapter. Any auto-play request is served last.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with auto-start turned off, so
                // nothing starts playing just from binding.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    // Adopting the service's object means cursor moves made on either side are
                    // seen by both.
                    playlist = playerPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // recyclerView is set in onCreate, before onStart requests any bind, so it
                    // exists here.
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // An explicit row takes precedence over autoPlayPending, and both are cleared so
                // that a later reconnection does not replay them.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences rather than the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Opens the shared cache file, preloads this screen's own file, and then starts CacheSyncTask,
     * which does nothing until audioCacheService is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio359418_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio359418.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            final String event = getEventName();
            final String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item uses the row position as its item ID and the action as its group ID, which is
     * how onContextItemSelected recovers both. The ringtone entry also requires a device with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu( final ContextMenu menu, final int position ) {
        // An invalid row gets no header and no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Track info is offered only when the row has an item, and the header then shows
                // that item's title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row from the item ID and dispatches on the group ID. Most actions work on the
     * bound services directly; when no cache service is bound, the cache actions send an intent to
     * AudioCacheService instead.
     */
    @Override
    public boolean onContextItemSelected( final MenuItem item ) {
        final int position = item.getItemId();

        // Any listed group that breaks out of the switch still returns true after it; only an
        // unknown group or an ID of -1 reaches the superclass.
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            final boolean isLive = audioItem.type.isLive();
                            // Loading does not start here: showDialog triggers onPrepareDialog for
                            // the progress dialog, which reads pendingTrackInfoItem and launches
                            // the matching task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }

                case MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        // When write-settings is already granted, the storage permission comes
                        // next; otherwise the settings screen comes first, and onActivityResult
                        // continues the chain.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(PERMISSIONS_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                }

                case MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(PERMISSIONS_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                }

                case MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(PERMISSIONS_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_ALARM, position);
                        }
                        return true;
                    }
                    break;
                }

                case MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                // The share text comes from buildNowPlayingText; the app-name text
                                // is used only if that comes back empty.
                                String text = buildNowPlayingText(currentItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio359418.this, appNameRes));
                                final Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(Audio359418.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio359418.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);

                        return true;
                    }
                    break;
                }

                // Play and stream entries both go through playTrackAt.
                case MENU_GROUP_PLAY_ITEM: {
                    playTrackAt(position);

                    final String event = getEventName();
                    final String activity = getActivityTitleForAnalytics();

                    return true;
                }
                case MENU_GROUP_STOP_ITEM: {
                    if (audioService != null && playlist != null) {
                        // Stop and pause act only on the row the service is currently on, in this
                        // same playlist.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio359418.this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_GROUP_PAUSE_ITEM: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio359418.this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Restarting the current track seeks the player to 0; for any other row, only the
                // cache service's stored resume position is reset. The rows are redrawn in both
                // cases, and true is returned from here only when an adapter exists.
                case MENU_GROUP_RESTART_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemKey(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemKey(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_STREAM_ITEM: {
                    playTrackAt(position);

                    final String event = getEventName();
                    final String activity = getActivityTitleForAnalytics();

                    return true;
                }

                // Only downloadable, non-live items are fetched. Without a bound cache service,
                // the request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        final boolean isCacheable = currentItem != null && currentItem.isDownloadable();
                        final boolean isLive = currentItem != null && currentItem.type.isLive();
                        if (currentItem != null && isCacheable && !isLive) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.url);
                                return true;
                            } else {
                                intent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtato.bhs.extra.FROM_URI", currentItem.url);
                                intent.putExtra("com.obtato.bhs.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Queues a download that starts playback when it finishes: a PLAY intent for this
                // row and playlist is wrapped in a PendingIntent and handed to the cache service,
                // either directly or through the DOWNLOAD intent's AUTOPLAY_INTENT extra.
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        final boolean isCacheable = currentItem != null && currentItem.isDownloadable();
                        final boolean isLive = currentItem != null && currentItem.type.isLive();
                        if (currentItem != null && isCacheable && !isLive) {
                            // Fresh request codes from IdGenerator keep this PendingIntent and the
                            // playlist-load one apart, since PendingIntents that differ only in
                            // extras are otherwise treated as the same.
                            final int requestId = IdGenerator.next();
                            final String title = currentItem.title;
                            final Intent playTrackIntent;
                            playTrackIntent = new Intent("com.obtato.bhs.audio.action.PLAY", null, Audio359418.this, AudioService.class);
                            playTrackIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", position);
                            // Player type 0 matches the value sent by the Play button and the
                            // START bind intent.
                            playTrackIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playTrackIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_ID", playlist.id);
                            }
                            playTrackIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_MANAGER_PREFIX", Audio359418_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.obtato.bhs.extra.TITLE", title);
                            }

                            // A PendingIntent that loads this playlist file travels in the
                            // PLAYLIST_LOAD_INTENT extra.
                            final Intent loadPlaylistIntent = Audio359418_PlaylistManager.newLoadIntent(Audio359418.this, "Audio359418_playlist.json");
                            final PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(Audio359418.this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playTrackIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                            final PendingIntent pendingIntent = PendingIntent.getService(Audio359418.this, requestId, playTrackIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(currentItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obtato.bhs.extra.FROM_URI", currentItem.url);
                                    intent.putExtra("com.obtato.bhs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obtato.bhs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                final String event = getEventName();
                                final String activity = getActivityTitleForAnalytics();

                                return true;
                            } else {
                                // A null PendingIntent is reported to the user and still counts as
                                // handled.
                                Toast.makeText(Audio359418.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deletes the item's cached file through the bound service, or with a DELETE
                // intent when none is bound.
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.url);
                                return true;
                            } else {
                                intent = new Intent("com.obtato.bhs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtato.bhs.extra.FROM_URI", currentItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one the event breaks out and is
                // still reported as handled.
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.url);
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only the write-settings screen's result is handled here. If the grant is now present and a
     * request is still stored, the chain moves on to the storage permission; otherwise the stored
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    requestPermissionThenSet(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // View.OnClickListener
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current row, or at row 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Because the index is the playlist's current row, Play starts wherever
                    // Previous or Next last moved the local cursor.
                    playIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    final String event = getEventName();
                    final String activity = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, Previous only moves this playlist's
                // cursor and redraws the rows, without playing. advance stays true only when
                // isCurrentPlaylistPlaying holds, which also means audioService is not null.
                boolean advance = true;
                if (!isCurrentPlaylistPlaying()) {
                    advance = false;
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio359418.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                if (advance) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
            } else if (id == R.id.next) {
                // Next works like Previous, advancing the local cursor with the MANUAL reason when
                // the service is on another playlist.
                boolean advance = true;
                if (!isCurrentPlaylistPlaying()) {
                    advance = false;
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio359418.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                if (advance) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wires up the music controls and the list, restores saved dialog and spinner state, and then
     * picks how to get the playlist: build it from resource arrays, ask the playlist manager to
     * load a stored one, or, if the manager is already busy, wait for its broadcast.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // onStart needs this manager to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio359418.this);

        setToolbarTitle(R.string.Audio359418_activity_title);

        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // an inflated view ID must be set before calling inflate()
            stub.setInflatedId(View.NO_ID);

            // The stub is replaced by the music_controls layout, so the transport views found
            // below exist only after this call.
            final View viewStubInflated = stub.inflate();
            if (viewStubInflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on adapter content, so data changes
        // do not relayout the list container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value that is already set is kept.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is LastBad7Html, matching what onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means recreation interrupted a track-info load; it forces
            // the reload below with an age limit of 0.
            restoredTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service has connected.
            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null)
                setTrackTitleText(nowPlayingText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // The launching intent can name a row to play as soon as the playlist and service are
            // ready.
            autoPlayTrackIndex = currentIntent.getIntExtra("AutoPlayTrack", -1);
            currentIntent.getBooleanExtra("fromNotification", false);
        }
        // Row-0 auto-play starts off at creation.
        autoPlayPending = false;

        // If the manager is not already loading or expanding, this activity starts the work
        // itself; otherwise it only restores flags and the spinner and waits for the broadcast.
        if (!Audio359418_PlaylistManager.isLoadingOrExpanding(Audio359418.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359418_track_types
                    , R.array.Audio359418_track_files);
            if (playlistExpandable) {
                // needsRefresh keeps the refresh menu item for expandable playlists.
                needsRefresh = true;
                final boolean trackInfoPending = restoredTrackInfo || showingTrackInfo;
                // 0 when track info is pending; otherwise 24*60*60*1000 = 86,400,000, which is one
                // day when read as milliseconds, as the extra's name suggests.
                final long maxAge = trackInfoPending ? 0 : 24*60*60*1000;
                loadPlaylistIfStale(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same file key on the playlist it builds.
                builder.fileKey = "Audio359418/playlist_827302_576382_359418";
                final Playlist.PlaylistBuilder expander = builder.withResources(this, R.array.Audio359418_track_files,
                        R.array.Audio359418_track_titles,
                        R.array.Audio359418_track_descriptions,
                        R.array.Audio359418_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // ownerName records this activity's class name on the playlist.
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the value from
            // the bundle is kept.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio359418_track_types
                        , R.array.Audio359418_track_files);
            // While the manager is expanding, the spinner shows that work in progress.
            if (Audio359418_PlaylistManager.isExpanding(Audio359418.this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.load(Audio359418.this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies others.
        applyToolbarColors(-1);
    }

    /**
     * Each dialog is built once; its contents are filled in onPrepareDialog every time it is
     * shown. The summary view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SUMMARY_DIALOG_ID: {
                // Inflated with no parent, because the AlertDialog provides the container.
                trackInfoView = LayoutInflater.from(Audio359418.this).inflate(R.layout.audio_track_info, null);
                return new androidx.appcompat.app.AlertDialog.Builder(Audio359418.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // reading the summary's scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GETTING_INFO_DIALOG_ID: {
                final ProgressDialog pd = new ProgressDialog(Audio359418.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dlg) {
                        // Cancelling the progress dialog while a task runs cancels the task,
                        // forgets the item, and discards the dialog, so the next showDialog builds
                        // a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item exists only while
     * needsRefresh holds, and a spinner requested before this point is started now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            // Keeping the item reference lets startRefreshSpinner expand its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.load(Audio359418.this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; items that finish with result false are also passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio359418.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list scroll position and playback state are saved before a forced
                // re-expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                final String event = getEventName();
                final String activity = getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String text = "";
                // The share text prefers the service's track title (unless it is the no_track
                // string), followed by the item's URL. Without a service track, it uses this
                // playlist's current row, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio359418.this, appNameRes));

                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio359418.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Shuffle changes from the menu show no toast and also reach the superclass through
            // result false.
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries apply only when a playlist is loaded; otherwise they go to
                // the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return true; those with result false are also offered to the superclass.
        if (result)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground,
        // and clears the configuration-change flag.
        savePlaybackState();
        retainedOnConfigChange = false;
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus this playlist's player state
     * name and current row, in the activity's private preferences; refreshPlaylistView scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // otherwise earlier values stay.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private View trackInfoView;
    /**
     * Contents of the track-info summary, kept in fields so that onSaveInstanceState can store
     * them and onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being loaded; it is set before the progress dialog is shown and cleared
     * when loading ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so that the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live item whose metadata failed to load; it is saved and restored across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialogs before they show. For the summary, each optional section has a heading, a
     * divider line and a text view, all shown with the text or all hidden when it is empty. For
     * the progress dialog, this is where loading the pending item's info actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SUMMARY_DIALOG_ID: {
                // Nothing is filled unless the summary is meant to be showing and its view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                {
                    // A missing title shows the track_has_no_title string rather than an empty
                    // line.
                    final TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                boolean hasAlbum = false;
                {
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                    // A null or empty value hides the whole section, heading and divider included.
                    hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                }

                boolean hasArtist = false;
                {
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                    hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                }

                boolean hasYear = false;
                {
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                    hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                }

                {
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                    final boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                {
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                    final boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so that the saved offset is applied after the view has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                    }
                }
                break;
            }
            case GETTING_INFO_DIALOG_ID: {
                // A final local copy lets the callbacks below keep the item after the field is
                // cleared.
                final AudioItem currentItem = pendingTrackInfoItem;
                if (currentItem != null) {
                    // Live items go to the stream metadata loader; other items are read through
                    // their asset file or the cache.
                    final boolean useMetadata = currentItem.type.isLive();
                    if (useMetadata) {
                        // A URL that failed last time is not fetched again; the summary opens at
                        // once with an empty result, so only the title and description show.
                        final boolean htmlHasChanged = isNewBadHtml(currentItem.url);

                        if (htmlHasChanged) {
                            pendingTrackInfoItem = currentItem;
                            MetadataLoadTask.DownloadListener callbacks;
                            callbacks = new MetadataLoadTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(final AudioResult trackInfo) {
                                    infoTask = null;
                                    if (trackInfo != null) {
                                        showTrackInfoDialog(currentItem, trackInfo);
                                    } else {
                                        // The failed URL is recorded, so its page is not fetched again.
                                        pendingTrackInfoItem = null;
                                        lastBadHtml = currentItem.url;
                                        removeDialog(GETTING_INFO_DIALOG_ID); Toast.makeText(Audio359418.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            // The task is stored in infoTask before it runs, so cancelling the
                            // progress dialog can stop it.
                            final MetadataLoadTask metadataTask = new MetadataLoadTask(callbacks);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{currentItem.url});
                        } else {
                            // Showing the summary also clears infoTask and pendingTrackInfoItem.
                            showTrackInfoDialog(currentItem, AudioResult.empty());
                        }
                    } else {
                        // Non-live results go to Audio359418_TrackInfoListener, which receives the
                        // activity and the item.
                        pendingTrackInfoItem = currentItem;
                        final TrackInfoListener callbacks = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                infoTask = null;
                                new Audio359418_TrackInfoListener(Audio359418.this, currentItem).onTrackInfo(trackInfo);
                            }
                        };
                        // Assets bundled with the app are read through a file descriptor; anything
                        // else is looked up by URL with CacheInfoTask.
                        if (currentItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            infoTask = assetTask;
                            try {
                                String url = currentItem.url;
                                // Assets in a playlist folder are opened by a folder-relative
                                // path, so folder "music" and URL "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    url = playlist.folder + '/' + url;
                                // openFd throws IOException for a missing asset; the catch below
                                // then clears the task and the item.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                // Dialog removal and the toast are posted, so they run after
                                // onPrepareDialog returns.
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG_ID);
                                            Toast.makeText(Audio359418.this, R.string.unable_to_open_asset, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            final CacheInfoTask cacheInfoTask = new CacheInfoTask(callbacks);
                            infoTask = cacheInfoTask;
                            cacheInfoTask.execute(new String[]{currentItem.url});
                        }
                    }
                } else {
                    // Without a pending item nothing is loaded, and only an error toast is posted.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio359418.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                }
                break;
            }
        }
    }

    /**
     * Turns a loaded result into summary fields and swaps the progress dialog for the summary. The
     * work is posted to the handler, so it runs on the main thread even if this is called from
     * another thread.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final AudioResult result) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    // Line breaks use the platform line separator.
                    final String separator = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Only a real result adds stream details; null, or the object returned by
                    // AudioResult.empty() (compared with ==), leaves just the item's title.
                    if (result != null && result != AudioResult.empty()) {
                        // A non-empty stream name goes below the title after a blank line: title
                        // "Radio" with stream "Jazz" gives "Radio", an empty line, then "Jazz".
                        trackInfoTitle = result.getStreamName().length() > 0
                                ? audioItem.title + separator + separator + result.getStreamName()
                                : audioItem.title;

                        // Five lines: online or offline status, current and total listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so those sections stay hidden in the
                    // summary.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that onPrepareDialog fills the summary.
                    showingTrackInfo = true;
                    showDialog(SUMMARY_DIALOG_ID);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; for repeat, OFF
     * and any mode not listed check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem submenuSelectedItem = submenu.findItem(shuffleModeId);
                if (submenuSelectedItem != null)
                    submenuSelectedItem.setChecked(true);
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem submenuSelectedItem = submenu.findItem(repeatModeId);
                if (submenuSelectedItem != null)
                    submenuSelectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        // An empty grantResults array means the request was cancelled, so nothing is started. The
        // row position comes from pendingItemIndex, which was stored before the dialog appeared.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The stored request is dropped whatever the answer, so a denied request has to be started
        // again from the menu.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background with an expandable playlist, a playlist in EXPANDED status is
     * expanded again, and one in SAVED status is reloaded under the same one-day limit used in
     * onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio359418_PlaylistManager.getStatus(Audio359418.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long staleTime = 24*60*60*1000;
                loadPlaylistIfStale(staleTime);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when state is retained for a configuration change; onPause clears it.
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog state, spinner flags and title under the keys onCreate reads. The scroll
     * offset is taken from the summary's live view only while it is showing; otherwise no offset
     * is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a pending item is stored; without one the key is absent and onCreate reads null.
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(Audio359418.this);

        // BIND_AUTO_CREATE creates the service if needed, and the connection callback then
        // finishes setup. The cache service is bound on every start, because onStop unbinds it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obtato.bhs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when absent; onStop unregisters and nulls them, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obtato.bhs.broadcast.STATE_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter srtFilter = new IntentFilter("com.obtato.bhs.SetRingtoneService.RINGTONE_SET");
            srtFilter.addAction("com.obtato.bhs.SetRingtoneService.ERROR");
            srtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, srtFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter plFilter = new IntentFilter("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }

        // Refreshes with whatever service reference remains; the connection callback refreshes
        // again once bound.
        updatePlayerUi();
    }

    /**
     * Undoes onStart in turn: it saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache pass, unbinds both services, unregisters the receivers, and
     * drops cached views so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio359418_PlaylistManager.isSavingOrExpanding(Audio359418.this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while only a bind is pending also withdraws that bind request.
        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so the next menu build does not restart the spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Shuffle and repeat preferences live in one file opened by name, unlike the activity-private
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.obtato.bhs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE takes precedence, defaulting to OFF. valueOf throws for an unknown
     * name rather than returning null, so the playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settingsPrefs = getSettingsPrefs();
        // Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
        if (settingsPrefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager at all counts as having telephony; only
        // PHONE_TYPE_NONE counts as none.
        final boolean telephonyAvailable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyAvailable;
    }

    /**
     * The playlist is published through the manager's static setter, and then a SAVE request is
     * sent with the same file name that LOAD uses.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.obtato.bhs.Audio359418.PlaylistManager.action.SAVE", null, Audio359418.this,
                Audio359418_PlaylistManager.class);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359418_playlist.json");
        Audio359418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the cursor to the row and asks the service to play it. The item is read through the
     * adapter, so nothing plays without an adapter and a service. If the service is not bound, the
     * play intent also serves as the bind intent, and the connection callback then refreshes the
     * views.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already be set up by onCreate, because the item is read through its
        // adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling titleView makes the next updatePlayerUi take the new title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll row, and then serves a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359418));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex was written by savePlaybackState; 0 when nothing was saved.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped or preparing, or paused on
                    // a different playlist, so a track already playing is not interrupted; the
                    // request is cleared either way.
                    if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Publishes an empty playlist with this screen's file key and modes, then asks the manager to
     * fill it from the four resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED, an expansion error, or onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obtato.bhs.Audio359418.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio359418_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(Audio359418.this);
        playlistExpander.fileKey = "Audio359418/playlist_827302_576382_359418";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        // The playlist starts empty; the manager fills it.
        final Playlist emptyPlaylist = playlistExpander.build();
        Audio359418_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359418_track_files);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359418_track_titles);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359418_track_descriptions);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359418_track_types);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359418_playlist.json");
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    // hands the new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Skipped entirely without a service or a new playlist. With no service playlist, the new
        // one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service is not on this screen's playlist, it keeps its own unless that
                // one isSameAs the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's track in the new playlist: the service's own index is
                    // kept if that row still holds its current item; otherwise the item is
                    // searched for, first as an item and then by URL. If the current item's URL is
                    // now at row 4, the index is 4. An index that is still -1 leaves the new
                    // playlist's cursor unchanged.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOf(serviceItem.url);
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new playlist records the player's current state.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return was taken, the service always ends up with the new playlist,
            // and its start index is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks run before SetRingtoneService starts: external storage mounted, a playlist and a
     * valid row, not a live stream, and for ringtones a device with telephony. Each failure shows
     * its own toast.
     */
    private void startSetRingtoneService(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range row gives a null item and the could-not-get-item toast.
                final AudioItem currentItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (currentItem != null) {
                    // Live streams are refused with a toast naming the sound type; ringtones are
                    // refused on devices without telephony.
                    if (currentItem.type.isLive()) {
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(Audio359418.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio359418.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type.
                        final Intent srtIntent = new Intent(Audio359418.this, SetRingtoneService.class);
                        srtIntent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_ITEM", currentItem);
                        srtIntent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srtIntent.putExtra("com.obtato.bhs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(srtIntent);
                    }
                } else {
                    Toast.makeText(Audio359418.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio359418.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(Audio359418.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before M there is no runtime check, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio359418.this);
        }

        return canWriteSettings;
    }

    /**
     * A background of -1 means no swatch colour, so the toolbar colour is left as it is; text
     * colours are applied either way, with -1 selecting the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int textColor) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private int toolbarColor;

    /**
     * Updates the transport views from AudioService broadcasts. Every broadcast is ignored unless
     * the service holds this screen's playlist, so playback of another playlist does not move this
     * seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.obtato.bhs.broadcast.STATE_CHANGED".equals(action)) {
                final String playerState = intent.getStringExtra("com.obtato.bhs.extra.STATE");
                intent.getIntExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state) {
                    case Playing: {
                        updatePlayerUi();

                        // The explicit call shows Pause even when updatePlayerUi skipped the
                        // buttons because no seek bar was found.
                        updatePlayPauseButtons(true);

                        if (blinker != null && elapsedTimeView != null) {
                            blinker.stop();
                            elapsedTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing resets the seek bar and time to zero and shows Pause before any
                    // audio starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitleText(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        if (blinker != null && elapsedTimeView != null) {
                            blinker.stop();
                            elapsedTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && elapsedTimeView != null) {
                            blinker.stop();
                            elapsedTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if (nowPlayingText != null) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    }
                }
                // Every state change redraws the rows, so their marks follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtato.bhs.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar only while a seek bar is cached, which is between
                // updatePlayerUi and onStop.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.obtato.bhs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormat.format(position));
                }
            } else if ("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obtato.bhs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; text that arrives while stopped is
                // replaced by an empty title unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (nowPlayingText != null) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.obtato.bhs.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a null message is ignored.
                String text = intent.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obtato.bhs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obtato.bhs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: it adopts loaded or expanded playlists, triggers expansion
     * when nothing could be loaded, and stops the spinner when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist counts as current.
                final boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded playlist through its static getter; a null
                // result leaves this screen unchanged.
                final Playlist newPlaylist = Audio359418_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded playlist carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already holds the new playlist, so inside syncServicePlaylist both
                    // playlist and newPlaylist refer to it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistToFile();

                    // Sync with audio service if new playlist is same as old playlist and reset service index
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Resumes the blinking time when the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without the save that the EXPAND request
                // already asks for through SAVE_AFTER_EXPANDING.
                final boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio359418_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Sync with audio service if new playlist is same as old playlist and reset service index
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();

            } else if ("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtato.bhs.Audio359418.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if STATUS holds an unknown name. Of the three statuses, only
                    // ERROR_EXPANDING has visible handling: it stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

}
