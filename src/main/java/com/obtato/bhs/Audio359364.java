/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, driving
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those need expansion, it is loaded,
 * expanded and saved by Audio359364_PlaylistManager, which answers with local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the controls in step with the player.
 * onStart binds both services and registers the receivers, and onStop undoes this. Track info
 * passes through two managed dialogs: dialog 3 shows progress and starts a lookup, and the result
 * fills fields that dialog 2 shows and that onSaveInstanceState keeps.
 */
package com.obtato.bhs;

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
import android.graphics.PorterDuff;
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
 * The class is the click listener for the control buttons, and it also receives PlaylistAdapter's
 * row clicks and context menu requests, so every user action on the list ends up in this class.
 */
public class Audio359364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One shared checker answers isParentReachable. It returns true only when findParent locates
     * another declared activity among the names from getParentClassNamesArray.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Decides how the playlist is obtained. When true it is loaded, expanded and saved through the
     * playlist manager service. When false it is built directly in onCreate. It also gates the
     * save in onStop and the reload in onRestart, and it survives recreation through the saved
     * state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0, and the flag
     * is then cleared so the start happens once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler. Many
     * handlers call recyclerView.getAdapter() directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only while the refresh action is in the menu. Expanding its action view is how refresh
     * progress is shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that progress was requested before the menu existed. onCreateOptionsMenu replays the
     * request once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is open. The dialog's OK button and cancel clear it.
     * onCreate uses it to avoid an immediate playlist refresh while restoring an open dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView. It is read from the view when state is saved
     * and applied after layout in onPrepareDialog. It is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, shoutcast and description fields hold what dialog 2
     * displays. Lookup callbacks write them, onPrepareDialog reads them, and the saved state keeps
     * them. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It stays non-null from the context menu choice until
     * the lookup finishes or is cancelled, and it is saved as a Parcelable so that a recreated
     * screen knows a lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup currently running for dialog 3. Cancelling the dialog or destroying the screen
     * cancels it and sets it to null, and result callbacks check for null to drop late results.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live stream URL whose metadata lookup returned null. isNewBadHtml compares against
     * it so the same stream is not queried again. It is volatile, so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so the
     * saved state and onCreate can restore it.
     */
    private String statusText;

    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getAppNameRes, and it is passed back
     * to AppInfo.getAppName for share texts.
     */
    int appNameRes = -1;
    /**
     * A sound request waiting for a permission. The type is 1 for ringtone, 2 for notification and
     * 3 for alarm, matching the context menu groups, and the index is the playlist row. -1 in
     * either means nothing is waiting. Both are reset after the request runs or is refused.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, so repeated mode changes replace the text of the
     * shown toast instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Background colour for the music controls bar, taken from the theme's colorPrimary in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, prev and next icons and the time and title texts, and for active
     * shuffle and repeat indicators. It holds this start value until applyThemeColors sets it.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when the mode is off. applyThemeColors derives it
     * from the toolbar theme, or uses accentColor when there is no toolbar theme.
     */
    private int dimmedColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bind already asked for,
     * so onStart does not bind again while a bind is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheControl pendingServiceTask;
    /**
     * Background pass that reconciles cache records with the playlist. It starts on each cache
     * service connection and is cancelled in onStop.
     */
    private UpdateCacheTask updateCacheTask;

    /**
     * These flags decide which context menu entries appear. The sound entries start off and share
     * starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Alternates on each blink tick so the current time text switches between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so lookup
     * callbacks can post dialog work onto it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshPlaylistView and the service connection sees it first consumes it and resets it to
     * -1, so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Rows report a negative position when they have none, and those clicks are ignored. Any other
     * position goes straight to playTrack.
     */
    @Override
    public final void onItemClick (final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always builds "audio_event". The callers discard the result, as they do with the analytics
     * title.
     */
    private static String getAnalyticsEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each entry is added with its group set to the action and its item id set to the row
     * position, and onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu (final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry needs a real item. When the row has no item, only a generic
                // header is set, but the sound and share entries are still added.
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * After the system settings screen closes, a still-pending sound request is resumed only if
     * write access was granted, and it then goes through the storage permission step. Otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Hands the screen's playlist to the service and sends PLAY with the playlist's current
        // index, or 0 when there is no playlist, using player type 0. Nothing happens until the
        // service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service already holds this playlist, the service moves to the previous
            // track. Otherwise only the screen's selection moves and the list is redrawn, and no
            // playback starts.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Mirrors the prev branch: the service skips forward when it holds this playlist.
            // Otherwise the local playlist advances with reason MANUAL and the list redraws.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
            // SEQUENTIAL. The mode is saved and confirmed with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and each step is saved
            // and confirmed with a toast.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id is the row position that onCreateItemContextMenu stored. An id of -1 did not
     * come from those entries and goes to the superclass. The group id then selects the action.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info does not run the lookup here. It stores the item and shows dialog 3, and
        // onPrepareDialog starts the lookup that matches the item's kind.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLive();
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set by the actions that start playback or a download, so the analytics calls at the end
        // run only for those.
        boolean trackEvent = false;
        switch (groupId) {
        // The three sound groups follow the same path: with write access to system settings they
        // go to the storage permission step, and without it the user is first sent to the settings
        // screen. An entry whose flag is off does nothing.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        // The share text describes the selected row. When it comes out empty, it names the app
        // instead. A missing item or playlist shows an error toast and sends nothing.
        case 4:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        String text = buildNowPlayingText(selected);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameRes));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Download and play: the PLAY intent carries the row, the playlist id, the manager's
        // action prefix, the title and a PendingIntent that reloads the saved playlist file. It is
        // wrapped in a PendingIntent and handed to the download, so the cache service can start
        // playback. Live streams and items that cannot be downloaded are skipped.
        case 11:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                    // The system treats PendingIntents that differ only in their extras as the
                    // same intent, so the request codes from IdGenerator.next() are what keep the
                    // two PendingIntents apart.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.obtato.bhs.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio359364_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.obtato.bhs.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio359364_PlaylistManager.createLoadIntent(this, "Audio359364_playlist.json");
                    playIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // While the cache service is bound it is called directly. Otherwise a DOWNLOAD
                    // intent starts it with the same URL, autoplay flag and PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(selected.url, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obtato.bhs.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    trackEvent = true;
                }
            }
            break;
        // Download only: the same two routes as group 11, but without an autoplay intent and with
        // AUTOPLAY set to false.
        case 12:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(selected.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obtato.bhs.extra.FROM_URI", selected.url);
                    downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            break;
        // Cancelling needs the bound cache service. When it is not bound, the choice does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    audioCacheService.cancelDownload(selected.url);
                }
            }
            break;
        // Both groups play the chosen row and count as a playback event.
        case 14:
        case 15:
            playTrack(itemId);
            trackEvent = true;
            break;
        // Pause acts only when the row is the service's current track in this same playlist, and
        // it turns off auto start so the track does not resume by itself.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Restart from zero: for the service's current track it seeks the player to 0 and also
        // clears the saved cache position. For any other row, only the cache position is cleared,
        // and only while the cache service is bound. The list redraws only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file through the bound cache service, or through a DELETE intent when
        // the service is not bound.
        case 19:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selected.url);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.obtato.bhs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.obtato.bhs.extra.FROM_URI", selected.url);
                    startService(deleteIntent);
                }
            }
            break;
        // Groups this screen does not use are passed up unchanged, and the analytics step is
        // skipped for them.
        default:
            return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * super.onCreate must run first: the base sets the content view through setContentView() and
     * posts the toolbar colour and ad steps, and every findViewById below depends on that layout.
     */
    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the player and the playlist manager broadcast through this local manager, so
        // receivers registered on it get only in-process broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359364_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout
        // instead of taking the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls are optional in the layout. Each one is wired only when found, and play and
        // pause are cached for updatePlayPauseButtons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once. A recreated activity starts again from -1 and reads it again.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // wasGettingTrackInfo notes that a lookup was in flight when state was saved. When the
        // framework brings back dialog 3, onPrepareDialog finds pendingTrackItem again and
        // restarts the lookup.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view right away, before any player
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing. refreshPlaylistView or the service connection consumes
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, its broadcast will deliver the playlist, so only
        // flags are set here. Otherwise an expandable playlist is requested from the manager, and
        // a plain one is built at once from the resource arrays.
        if (!Audio359364_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359364_track_types,
                    R.array.Audio359364_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With nothing being restored, the manager is asked for a saved playlist at most
                // 86400000 ms (24 hours) old. While an info dialog or lookup is being restored,
                // the age passed is 0.
                boolean updateNow = !showingTrackInfo && !wasGettingTrackInfo;
                loadPlaylist(updateNow ? 86400000L : 0L);
            } else {
                // The built playlist carries the cache file key, the four parallel resource
                // arrays, AUTOMATIC expansion, the stored shuffle and repeat modes, and this class
                // as owner. It is shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audio359364/playlist_827302_576382_359364";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio359364_track_files,
                        R.array.Audio359364_track_titles, R.array.Audio359364_track_descriptions,
                        R.array.Audio359364_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed again.
            // After recreation the saved flags are kept. The spinner is shown only while an
            // expansion, not a plain load, is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio359364_track_types,
                        R.array.Audio359364_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio359364_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into contentAdLayout now. onDelayedAdLoad calls the same load again after
        // the base's posted step runs.
        AdManager.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's text colour. onToolbarSwatchReady
        // applies the colours again once the base has resolved them.
        applyThemeColors(-1);
    }

    /**
     * Called once per dialog id until removeDialog. Later showDialog calls reuse the instance and
     * only run onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog (final int id) {
        switch (id) {
        case 2:
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (final DialogInterface dialogInterface, final int i) {
                    // OK and cancel both clear showingTrackInfo, so a closed dialog is not saved
                    // as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (final DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // a new one and its onPrepareDialog starts a new lookup. It does nothing when no task
            // is running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (final DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is promoted to an always-visible action with its icon, or removed when
     * sharing is off. The refresh item stays only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Progress asked for before the menu existed is replayed here now that refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base overload, which adds nothing and returns true.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The base posts this after onCreate returns, so the content ad layout exists by then.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy () {
        // Cancels a running lookup and drops the references so that its callback finds
        // trackInfoTask null and does not open a dialog.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The list position and player state are saved before expansion, since a new playlist
        // replaces the adapter's contents. The spinner runs until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat menu entries need a playlist. Without one they return false and the item
        // falls through to the base.
        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        // Share text comes from the service's current track when there is one: its title, unless
        // that is the "no track" placeholder, followed by a space and the item's URL. Without a
        // service track it comes from the playlist's current item, and as a last resort it names
        // the app.
        case R.id.share:
            String string = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    string = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildNowPlayingText also adds the item's album, artist, year and URL.
                string = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (string.length() == 0) {
                string = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", string);
            startActivity(intent);
            handled = true;
            break;
        // The shuffle entries apply the mode but report false, so the call continues to the base,
        // which handles only Up.
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        // Unhandled items go to the base, which takes care of the Up button.
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the list scroll position, player state and current track each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause () {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. Dialog 2 is filled from the stored fields, and dialog 3 starts the
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog (final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the "no title" text. The other sections are
                    // hidden instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider line and text are shown together when the value is non-empty and hidden
                // together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted because the ScrollView has no scroll range until
                        // layout has run, so scrolling now would have no effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The early return skips nothing, since description is the last section.
                        // Without a description there is no scroll restore.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a lookup by kind of item: live streams go to MetadataLoadTask on the URL,
            // packaged assets go to AssetInfoTask on an opened descriptor, and everything else
            // goes to CacheInfoTask on the URL.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose URL matches lastBadHtml, or a null URL, skips the network and
                    // shows the dialog at once with an empty result.
                    if (isNewBadHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataLoadTask.DownloadListener metadata7ResultCallback = new MetadataLoadTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded (final AudioResult result) {
                                // A null result records the stream URL as bad, so the next request
                                // for the same stream takes the empty path.
                                if (result == null) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadata7ResultCallback);
                        trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }
                // The TrackInfoListener below is shared by the asset and cache lookups.
                pendingTrackItem = item;
                TrackInfoListener id3InfoResultCallback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo (final TrackInfo trackInfo) {
                        // trackInfoTask is set to null when dialog 3 is cancelled or the screen is
                        // destroyed, so a result that arrives afterwards is dropped instead of
                        // opening the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The dialog work is posted to the main-thread handler, so it runs
                                // there whichever thread delivers the result.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run () {
                                        removeDialog(3);
                                        trackInfoTitle = item.title; trackInfoYear = "";
                                        trackInfoShoutcast = ""; trackInfoDescription = item.description;
                                        // Missing or empty tags leave artist, album and year
                                        // blank, and fields that are null inside a result become
                                        // empty strings.
                                        if (trackInfo != null && !trackInfo.isEmpty()) {
                                            trackInfoArtist = trackInfo.artist != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo.album != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo.year != null ? trackInfo.year : "";
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(id3InfoResultCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String urlOrPath = item.url;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Relative to the playlist's asset folder: with folder "music" and url
                        // "a.mp3" the path is "music/a.mp3". With a null or empty folder it is
                        // "a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + urlOrPath
                                : urlOrPath;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch then falls back to showing the item without tags.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failed lookup is cleared at once. Closing dialog 3 and opening the
                        // fallback are posted so they run after the dialog being prepared has been
                        // shown.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run () {
                                    removeDialog(3);
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // For items that are not assets, CacheInfoTask takes the item URL.
                CacheInfoTask cacheInfoTask = new CacheInfoTask(id3InfoResultCallback);
                trackInfoTask = cacheInfoTask;
                cacheInfoTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, for example a restored dialog without a lookup, dialog 3 is
            // removed. The removal is posted because showDialog still shows the dialog after
            // onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run () {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (final Menu menu) {
        int checkedId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry that matches the stored mode. Anything other than
                // SEQUENTIAL counts as shuffle on, and repeat falls back to OFF.
                checkedId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                MenuItem checkedShuffleItem = shuffleMenu.findItem(checkedId);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that setSoundWithPermission passed as the code: 1
     * ringtone, 2 notification, 3 alarm. It is mapped to the RingtoneManager type for the pending
     * row.
     */
    @Override
    public void onRequestPermissionsResult (final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared on every result, including a denial and codes passed to
        // the superclass.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists resync here: EXPANDED status runs a new expansion, SAVED reloads a
     * saved copy at most 24 hours old, and any other status changes nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio359364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    /**
     * Marks a configuration change, and onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads, including "LastBad7Html". The dialog's scroll
     * offset is read from the live view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState (final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a lookup. Its presence on restore is how onCreate detects an
        // interrupted lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player type is read again each time the screen starts.
     */
    @Override
    protected void onStart () {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START action and player type 0, at most once per
        // pending bind. onServiceConnected then syncs the playlist and controls.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obtato.bhs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. Its connection selects the cache file and
        // runs UpdateCacheTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null. This keeps exactly one registration per
        // start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtato.bhs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obtato.bhs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obtato.bhs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obtato.bhs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtato.bhs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obtato.bhs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the player service connects, this disables the seek bar. onServiceConnected calls
        // it again with the service available.
        setupSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds the services and unregisters the receivers.
     */
    @Override
    protected void onStop () {
        super.onStop();

        if (playlistExpandable && !Audio359364_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (updateCacheTask != null) {
            updateCacheTask.cancel(true);
            updateCacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Dropping the cached views makes setTrackTitle and setupSeekBar look them up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner and clears the pending progress flag.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarText) {
        // -1 is taken to mean that no toolbar colour was resolved, and the controls bar then keeps
        // its background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The base passes -1 as the text colour when there is no toolbar theme, which makes
        // applyThemeColors look the theme up itself.
        applyThemeColors(toolbarText);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * True only when one of the names from getParentClassNamesArray is another activity that the
     * package manager resolves.
     */
    @Override
    protected boolean isParentReachable () {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * Candidate parent screens for Up navigation, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The no-argument hook the base onCreate calls before any view lookup.
     */
    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio359364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    /**
     * accentColor is the override, or else the toolbar theme's primary text colour. Without a
     * theme and with -1 passed, it keeps its previous value.
     */
    private void applyThemeColors(int highlightColorOverride) {
        if (highlightColorOverride == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFromRes(this, themeRes));
            }
        } else {
            this.accentColor = highlightColorOverride;
        }
        // dimmedColor starts equal to accent and becomes the theme's secondary text colour,
        // derived from the accent, when a toolbar theme exists.
        this.dimmedColor = this.accentColor;
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFromRes(this, themeRes), this.accentColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    private boolean hasTelephony () {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, meaning no
        // phone radio, reports false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu expands it later.
     */
    private void showRefreshProgress () {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the pending flag, so a later menu creation does not start the spinner again.
     */
    private void hideRefreshProgress () {
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time. It is enabled only while the service holds this
     * playlist, with max set to the track duration and progress set to the player position.
     */
    private void setupSeekBar() {
        String str;
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // Refreshes the title only when the title view is not cached, as happens after
                // playTrack or onStop set it to null.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                // -1 from the service means the position is unknown, so the bar goes to 0 and the
                // time reads "0:00". The duration is handled the same way.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    str = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    str = "0:00";
                }
                setCurrentTime(str);
                int duration = this.audioService.getDuration();
                String str2 = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTime(str2);
                // Starts the one-second progress loop. progressRunnable reschedules itself while
                // the service keeps playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Each call installs a new listener in place of the old one. Only changes made by the
            // user seek the player, so the progress updates from the loop and from broadcasts do
            // not cause seeks.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged (final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // A drag updates the time text even when the service is on another playlist,
                    // but it seeks only when the service holds this one.
                    if (fromUser && Audio359364.this.audioService != null) {
                        if (Audio359364.this.isPlayingCurrentPlaylist()) {
                            Audio359364.this.audioService.seekTo(progress);
                        }
                        Audio359364.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch (final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch (final SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from the static slot, so setLoadedPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.obtato.bhs.Audio359364.PlaylistManager.action.SAVE", null, this,
                Audio359364_PlaylistManager.class);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359364_playlist.json");
        Audio359364_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the screen's playlist, updates the icon and stores the
     * mode's enum name under "REPEAT_MODE". A null or empty text means no toast, which is how the
     * menu entries call it.
     */
    private void setRepeatMode (Playlist.RepeatMode rMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(rMode);
        }
        if (playlist != null) {
            playlist.repeatMode = rMode;
        }
        updateRepeatIcon(rMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getRepeatMode reads the new value right after
                // this returns.
                editor.putString("REPEAT_MODE", rMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The screen's playlist is reshuffled when shuffle turns on.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no screen playlist or it does
            // not have the same source, so a playlist shared with the screen is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sameSource(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences modePreferences = getPrefs();
        if (modePreferences != null) {
            SharedPreferences.Editor preferencesEditor = modePreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write settings screen for
     * this package with request code 50. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission (int soundType, int itemIndex) {
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: URI opens the settings page for this app instead of the
                            // general list.
                            intent.setData(Uri.parse("package:com.obtato.bhs"));
                            startActivityForResult(intent, 50);
                            return;
                        default:
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel (final DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Needs storage permission before setting a sound. Without it, the request either waits behind
     * a rationale dialog or goes straight to the system prompt, and onRequestPermissionsResult
     * completes it.
     */
    private void setSoundWithPermission (int soundType, int itemIndex) {
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the user first confirms the explanation, and OK
            // then asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingSoundType as it is when the
                                    // button is pressed, so onRequestPermissionsResult can map it
                                    // back to a sound type.
                                    ActivityCompat.requestPermissions(Audio359364.this, new String[]{
                                            "android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                    return;
                                default:
                                    pendingSoundType = -1;
                                    pendingItemIndex = -1;
                                    return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (final DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    soundType);
            return;
        }
        // With permission already granted: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
        // to TYPE_ALARM, and the pending request is then cleared.
        switch (soundType) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    private void savePlaybackState () {
        if (layoutManager != null) {
            // NO_POSITION, as in an empty list or one not laid out yet, is stored as 0.
            // refreshPlaylistView scrolls back to this row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Stored in this activity's own preferences, apart from the mode file that getPrefs
            // returns.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String getSoundTypeName (int soundType) {
        int stringID;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringID = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringID = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringID = R.string.alarm_sound;
            break;
        default:
            // Any value other than the three RingtoneManager types throws. Every caller shown
            // passes one of the three.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringID);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and a phone radio for ringtones. The first check that fails shows a toast and stops.
     */
    private void setAsSound (final int itemIndex, final int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG)
                        .show();
            } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                // SetRingtoneService receives the item, the playlist's asset folder and the
                // RingtoneManager type. Its outcome comes back as SetRingtoneReceiver broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obtato.bhs.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A named preference file that holds the shuffle and repeat modes, so the stored modes are
     * read independently of any playlist.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.obtato.bhs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setTotalTime (String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shared ending for stream lookups. The pending state is cleared at once, and the dialog work
     * is posted to the main-thread handler.
     */
    void showTrackInfo (final AudioItem item, final AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run () {
                    removeDialog(3);
                    String infoText = "";
                    // The check compares by reference with AudioResult.empty(). Null or that
                    // object leads to only the item's title being shown, with no stream
                    // statistics.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a stream name, the title becomes the item title, a blank line, then
                        // the name. For example, item "Live" with name "Radio" becomes "Live",
                        // empty line, "Radio".
                        if (metadata.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics block has five lines: online or offline status, current
                        // and total listeners, peak, maximum and bitrate. It goes into the
                        // shoutcast section of dialog 2.
                        infoText = getString(
                                metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.totalListeners) + newline + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * statusText is stored first, so the saved state keeps the text even when the view is missing.
     */
    private void setTrackTitle (String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean currentPlaying = true;
        if (!playing || !isPlayingCurrentPlaylist()) {
            currentPlaying = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime (String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Checks only that the service holds the same playlist. The player state does not matter, so a
     * paused or stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist () {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * False for a null URL or the URL last recorded as bad. True means a metadata lookup is worth
     * trying.
     */
    private boolean isNewBadHtml (String metaURL) {
        if (metaURL == null || metaURL.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Needs the bound cache service and a non-empty path, and checks the file at the path the
     * cache service maps it to.
     */
    private boolean isCachedFilePresent (String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused after that.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The manager reads the saved playlist file, accepting it only up to the given age, and
     * reports the outcome through PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAgeMillis) {
        Intent intent = new Intent("com.obtato.bhs.Audio359364.PlaylistManager.action.LOAD", null, this,
                Audio359364_PlaylistManager.class);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359364_playlist.json");
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With a title, it is followed by whichever of album, artist and year are present, in
     * parentheses and separated by commas. With title "Song", album "A", no artist, year "1999"
     * and URL "u", the text is "Song (A, 1999) u", placed in the listening_to string.
     */
    private String buildNowPlayingText (AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String str = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                str = str + " (";
                if (hasAlbum) {
                    str = str + album;
                    if (hasArtist) {
                        str = str + ", " + artist;
                    }
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasArtist) {
                    str = str + artist;
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasYear) {
                    str = str + year;
                }
                str = str + ")";
            }
            // The URL is appended only when hasUrl() is true, after a space if there is text
            // before it.
            nowPlaying = item.hasUrl() ? (str.length() > 0 ? str + " " : str) + item.url : str;
        } else if (item != null && item.url != null && item.url.length() > 0) {
            // Without a title the URL stands alone. With neither, an empty value goes into the
            // string.
            nowPlaying = item.url;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the new playlist, then scrolls to
     * the saved row and handles any pending auto play.
     */
    private void refreshPlaylistView () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359364));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the row savePlaybackState stored, defaulting to 0.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play needs both a playlist and the service. If either is missing, the request stays
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Operator precedence groups this as isStoppedOrPreparing() || (isPaused() &&
                // !playingCurrent). A paused service that is already on this playlist is therefore
                // not restarted.
                if (audioService.isStoppedOrPreparing() || audioService.isPaused() && !playingCurrent) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a launch intent's track is tried
                // once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() || audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        // Reached only when no preferences object came back. The playlist's mode is used first,
        // then the service's, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable with the dimmed tint. SHUFFLE keeps the current
     * drawable and switches to the accent tint.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        int iconColor;
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.dimmedColor;
                    break;
                case SHUFFLE:
                    iconColor = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat drawable
     * with the accent tint, and OFF uses the plain drawable with the dimmed tint.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        int iconColor;
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.dimmedColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.accentColor;
                    break;
                // The colorPrimary filter set here is replaced by the accent SRC_IN filter after
                // the switch.
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = this.accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called after the service connects or a new playlist arrives, so the indicators match the
     * stored modes.
     */
    private void updateModeIcons () {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts the paused-state blink of the current time text.
     */
    private void startTimeBlink () {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the blink makes the time visible again, since it may have stopped while hidden.
     */
    private void stopTimeBlink () {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the time text back to zero after a stop.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track if it matches.
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist does not match the screen's old one and is not the
                // same as the new one, the service is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's position: its index is used when that row still holds
                    // the service's current item. Otherwise the current item is searched for in
                    // the new playlist, first as an item and then by URL.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so that rows for the current track draw correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist goes to the service even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack (int index) {
        if (playlist != null) {
            // The selection moves even when nothing can play yet, so the row stays highlighted.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs an adapter row at the index and a service. Otherwise only the selection
        // changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", index);
            startService(intent);

            // Setting it to null makes setupSeekBar reload the title view and fill it from the
            // service.
            trackTitleView = null;

            // Not bound yet: binding with the same PLAY intent brings the service up, and
            // onServiceConnected sets up the controls. When bound, the seek bar is set up at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    /**
     * Starts a fresh expansion of the resource arrays by the manager, which saves the result to
     * the playlist file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obtato.bhs.Audio359364.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio359364_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audio359364/playlist_827302_576382_359364";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The manager takes this freshly built playlist, with its cache key, modes and owner, from
        // the static slot as the starting point for the expansion.
        Audio359364_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359364_track_files);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359364_track_titles);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359364_track_descriptions);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359364_track_types);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359364_playlist.json");
        // With this set, the manager saves after expanding, which is why the EXPANDED handler does
        // not save again.
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshProgress();
    }

    /**
     * Applies player broadcasts to the controls, and ignores every broadcast while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obtato.bhs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obtato.bhs.extra.STATE");
                intent.getIntExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant. valueOf throws on
                // any other name and on null.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                // Preparing: the title comes from the service, the pause button shows early, and
                // the bar and time reset.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped clears the title unless it is the "no track" placeholder or null, and
                // stops any blink.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing goes through setupSeekBar, which also starts the one-second progress
                // loop.
                case Playing:
                    setupSeekBar();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused shows the play button and blinks the frozen time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                // Each state change redraws the list so the playing row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtato.bhs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored while the seek bar is not set, for example after
                // onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obtato.bhs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.obtato.bhs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" placeholder. While the service is
                // stopped and a real title is showing, the text becomes blank instead.
                if (string == null || string.length() == 0) {
                    string = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    string = "";
                }
                setTrackTitle(string);
            } else if (!"com.obtato.bhs.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED changes nothing here. An ERROR broadcast puts its message in the
                // title when it carries one.
                if ("com.obtato.bhs.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtato.bhs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obtato.bhs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the outcome of the manager's load, expand, save and error steps for this screen's
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service exists and either has no playlist or holds
                // one that is the same as the old screen playlist.
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the playlist is replaced, so they override
                // whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getSharedPlaylist hands over the playlist built by the manager. A null result means
                // nothing new, and the current playlist stays.
                Playlist updated = Audio359364_PlaylistManager.getLoadedPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saves the newly loaded playlist through the manager again.
                    savePlaylist();
                    // The service takes the new object only if it was on the old one.
                    // syncServicePlaylist may already have given it the playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the arrays are expanded again, which also saves
                // the result.
                expandPlaylist();
            } else if ("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Audio359364_PlaylistManager.getLoadedPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist was handed over.
                hideRefreshProgress();
            } else if ("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtato.bhs.Audio359364.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, which is hiding the spinner.
                String stringExtra = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the player's state,
     * then tells onPostExecute whether anything changed. It reads the activity's fields from the
     * AsyncTask background thread and stops between items once cancelled.
     */
    final class UpdateCacheTask extends AsyncTask {
        Audio359364 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With the player service, the pass also updates play states. Without it, only the
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean audioSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Items are compared with the service's current item only when the service
                    // holds this playlist. Otherwise AudioItem.empty() stands for no current item.
                    AudioItem audioCurrent = audioSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean itemIsCurrent = item.isSameAs(audioCurrent);
                            if (activity.audioCacheService.contains(itemUrl)) {
                                CacheItem fileInfo = activity.audioCacheService.getItem(itemUrl);
                                // A record marked downloaded loses the mark when caching is off or
                                // the file is gone.
                                if (fileInfo.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(fileInfo.path))) {
                                        activity.audioCacheService.setDownloaded(itemUrl, false);
                                        cacheUpdated = true;
                                    }
                                } else if (fileInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the mark gets the
                                    // mark when its file is present. Otherwise it goes back to
                                    // NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(fileInfo.path)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState state = fileInfo.state;
                                // QUEUED items start downloading when auto download is on, unless
                                // they are live or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!audioSame || !itemIsCurrent)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. A stopped player leaves the
                            // record as it is.
                            if (audioSame && itemIsCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUrl, newState);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, records are compared with the files on disk
                    // only.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.audioCacheService.contains(itemUrl)) {
                                CacheItem fileInfo = activity.audioCacheService.getItem(itemUrl);
                                if (fileInfo.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(fileInfo.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (fileInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(fileInfo.path)) {
                                        activity.audioCacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            // True when any record changed, which is what makes onPostExecute redraw the list.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // A cancelled pass does not redraw, since onStop may have cut it short.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for the player service. onServiceConnected aligns the service's playlist with the
     * screen's and then runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (final ComponentName name, final IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService,
            // otherwise the cast fails.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            // A paused player makes the time text blink at once.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is the same as the screen's replaces the screen's
                // object, so both share one instance. A missing or empty one is replaced by the
                // screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A launch track, if one was given, wins over the pending start from track 0. Both
                // are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the indicators match the stored modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected (final ComponentName name) {
            // Only the flag is cleared, and audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: it selects the cache file, preloads this screen's cache
     * data and starts a reconciling UpdateCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (final ComponentName componentName, final IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The file is selected and the screen's cache data preloaded before the task starts,
            // so the task finds the records it checks.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio359364_cache.dat");
            // Each connection starts a new pass, and onStop cancels the running one.
            updateCacheTask = new UpdateCacheTask();
            updateCacheTask.activity = Audio359364.this;
            updateCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected (final ComponentName componentName) {
            cacheServiceBound = false;
            pendingServiceTask = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible, and it does nothing
     * until the view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run () {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time once, then schedules itself again after 1000 ms while the service
     * plays. Pause or stop ends the loop, and setupSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the position is unknown. The time text shows "0:00" and SeekBar
                    // clamps the progress to its minimum.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio359364.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
}
