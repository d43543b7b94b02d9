/*
 * Runs an audio playlist screen. It builds or loads a playlist, hands it to a bound AudioService
 * for playback, and mirrors the service's state in the play, pause, seek, time and mode controls.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio359365_PlaylistManager to load or expand it, and PlaylistManagerReceiver swaps each result
 * into the playlist field, the list adapter and the service. onStart binds the player and cache
 * services and registers three local broadcast receivers, and onStop undoes each of these;
 * playerConnection and cacheConnection finish setup once their services connect. User actions
 * reach AudioService as intents built from its action strings, while AudioServiceReceiver and a
 * one-second poller carry playback state back into the views. Shuffle and repeat modes live in a
 * shared preferences file and are copied onto each playlist the activity adopts.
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

public class Audio359365 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity together with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String statusText;
    /**
     * URL of the last live stream whose metadata lookup came back null. isNewBadHtml compares
     * against it so that URL is not fetched again. It is saved and restored under the key
     * "LastBad7Html", and the two keys must stay identical.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. onPrepareDialog fills that
     * dialog only when this is set, and the dialog's OK button and cancel listener clear it. It
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next successful connection or playlist refresh plays track 0. onCreate always
     * resets it to false, so only code that sets it later can trigger that path.
     */
    private boolean startFromBeginning;
    private boolean configChanging;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it has the item, and stopRefreshAnimation
     * clears the flag.
     */
    private boolean progressWhenReady;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tint for active controls. applyTheme replaces it only when a text color is supplied
     * or the toolbar theme resolves, so this value stays in use otherwise. inactiveIndicatorColor
     * is then derived from it.
     */
    private int activeIndicatorColor = -536870913;
    int appNameRes = -1;
    private int inactiveIndicatorColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. Together they stop onStart from binding twice; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its playlist index, kept
     * across the settings screen and permission dialogs; -1 in either field means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the activity's thread. Background
     * callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshPlaylistView runs first with both playlist and
     * service available consumes it and resets it to -1, so it fires once.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created on each cache service connection; onStop cancels it and drops the reference so a
     * stopped screen does not keep reconciling.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheControl pendingBinding;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Completes player setup once bindService succeeds. It adopts or shares the playlist, restores
     * the paused blink and the seek bar, and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is reached through the binder's serviceReference, so this cast
            // relies on AudioService returning a ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshSeekBar();

            // If playback was already paused before this screen bound, the time text starts
            // blinking immediately instead of waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. If the service already holds an
                // equivalent one (isSameAs), the activity adopts the service's instance so both
                // share one current index and state. Any other playlist is left with the service
                // untouched. In the first two cases startIndex is reset and auto start turned off
                // before any explicit play.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter must show the adopted instance too; otherwise rows would
                    // highlight a different current index than the one the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // A pending auto-play track from the intent wins over startFromBeginning. Both
                // flags are cleared here so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Audio359365_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio359365.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingBinding = null;
        }
    };
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
     * true, so the loop ends by itself after a pause or stop, and refreshSeekBar starts it again.
     * A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String trackTime = TimeFormat.format(currentPosition);
                    setCurrentTimeText(trackTime);
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    String trackTime = "0:00";
                    setCurrentTimeText(trackTime);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop act only while the
     * service is bound. Prev and next fall back to moving the local selection when the service
     * holds a different playlist.
     */
    @Override
    public void onClick(View view ) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's playlist to the service, replacing whatever it
                // held. It starts at the playlist's current index, or at 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startServiceIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);

                String eventName = getAnalyticsEventName();
                String labelName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseServiceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, it moves tracks itself and broadcasts the
            // change. Otherwise only the local current index moves and the list is redrawn,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevServiceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(Audio359365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextServiceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(Audio359365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Two-way toggle: any stored mode other than SEQUENTIAL is treated as on, so a press
            // always lands on SEQUENTIAL or SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step. getRepeatMode reads the stored preference, so the cycle continues
            // correctly after a restart.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as an adapter's NO_POSITION, are ignored rather than passed to
        // the playlist.
        if (index < 0)
            return;
        playTrack(index);

        String eventName = getAnalyticsEventName();
        String labelName = getActivityTitleForAnalytics();
    }

    /**
     * Track info dialog contents. setTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate keep them so an open dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, or null. A non-null restored value makes onCreate
     * avoid the one-day load age; onPrepareDialog for dialog 3 starts the lookup from it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup task currently running, if any. The progress dialog's cancel listener and
     * onDestroy cancel it through this field.
     */
    TrackInfoTask infoTask;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contextIndex) {
        if (playlist == null || ! playlist.isValidIndex(contextIndex))
            return;

        AudioItem item = playlist.getItem(contextIndex);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, contextIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a phone ringtone is offered only when hasTelephony reports a phone radio or
        // cannot tell.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, contextIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(2, contextIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, contextIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, contextIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // The sound groups first check the system-settings write ability (needed to change
                // default sounds). Without it they route through the write-settings screen, which
                // resumes in onActivityResult with request code 50.
                if (ringtoneEnabled) {
                    if (canWriteSettings() )
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings() )
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings() )
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                // Builds a plain-text ACTION_SEND from nowPlayingText. A missing playlist or a
                // missing item produces an error toast instead of the share.
                if (shareEnabled) {
                    int errMsg = 0;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            String text = nowPlayingText(listItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(Audio359365.this, appNameRes));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            errMsg = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errMsg = R.string.error_no_playlist;
                    if (errMsg != 0)
                        Toast.makeText(Audio359365.this, errMsg, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
            {
                // Remembers the item and opens the progress dialog (id 3). Its onPrepareDialog
                // step starts the actual lookup, so the lookup always runs with the progress
                // dialog shown.
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            }
            // Download then play. It builds a PLAY intent for this track as a PendingIntent and
            // passes it to the cache service as the completion action, either directly when bound
            // or inside a DOWNLOAD intent. Live or non-downloadable items are skipped.
            case 11:
            {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || audioItem.isDownloadable()  == false || audioItem.type.isLive())
                    break;

                // A fresh request code per download matters because PendingIntent matching ignores
                // extras; with a fixed code and flags 0, a second download would reuse the first
                // one's intent and play the wrong track.
                int downloadId = IdGenerator.next();
                int errMsg = 0;

                Playlist queuePlaylist = playlist;
                String queueTitle = audioItem.title;
                PendingIntent completionIntent = null;
                Intent autoPlayIntent = new Intent("com.obtato.bhs.audio.action.PLAY", null, this, AudioService.class);
                autoPlayIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", position);
                autoPlayIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                if (queuePlaylist != null)
                    autoPlayIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_ID", queuePlaylist.id);
                autoPlayIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_MANAGER_PREFIX", Audio359365_PlaylistManager.getActionPrefix());
                if (queueTitle != null && ! queueTitle.isEmpty())
                    autoPlayIntent.putExtra("com.obtato.bhs.extra.TITLE", queueTitle);
                // The autoplay intent also carries a PendingIntent that reloads this screen's
                // playlist file. The completion path can therefore restore the playlist before
                // PLAY, and it gets its own request code for the same matching reason.
                Intent loadIntent = Audio359365_PlaylistManager.createLoadIntent(this, "Audio359365_playlist.json");
                autoPlayIntent.putExtra("com.obtato.bhs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                completionIntent = PendingIntent.getService(this, downloadId, autoPlayIntent, 0);
                if (completionIntent != null) {
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.url, false, true, completionIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obtato.bhs.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY_INTENT", completionIntent);
                        startService(downloadIntent);
                    }
                } else {
                    errMsg = R.string.error_unable_to_start_audio_service;
                    Toast.makeText(Audio359365.this, errMsg, Toast.LENGTH_LONG).show();
                    break;
                }

                String eventName = getAnalyticsEventName();
                String labelName = getActivityTitleForAnalytics();
                break;
            }
            case 12:
            {
                if (playlist == null)
                    break;
                AudioItem cacheItem = playlist.getItem(position);
                // Plain download without autoplay, limited to downloadable, non-live items. It
                // goes through the bound service when available, else through a DOWNLOAD intent
                // with AUTOPLAY false.
                if (cacheItem == null || cacheItem.isDownloadable()  == false || cacheItem.type.isLive())
                    break;

                if (cacheService != null)
                    cacheService.download(cacheItem.url);
                else {
                    Intent downloadIntent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.obtato.bhs.extra.FROM_URI", cacheItem.url);
                    downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback, so this
                // does nothing while the service is unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.url);
                }
                break;
            case 14:
            case 15:
            {
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String labelName = getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause applies only when the service holds this playlist and the chosen row is
                // its current track; pausing from any other row would affect a different track.
                if (audioService != null && playlist != null) {
                    boolean isManagedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isManagedPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false);
                        Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseServiceIntent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean isManagedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isManagedPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false);
                        Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopServiceIntent);
                    }
                }
                break;
            }
            case 18:
            {
                // Restart from zero. For the track now playing it seeks the player to 0. For any
                // track it stores position 0 in the cache under the item's key when the cache
                // service is bound. The list redraws only if one of these happened.
                boolean shouldRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean isManagedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isManagedPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getItemKey(position), 0);
                        shouldRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemKey(position), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null)
                    break;

                // Deletion goes to the bound cache service when present, else a DELETE intent is
                // sent to the cache service with the item's URL.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(audioItem.url);
                } else {
                    Intent deleteIntent = new Intent("com.obtato.bhs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.obtato.bhs.extra.FROM_URI", audioItem.url);
                    startService(deleteIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // disables the ringtone option.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Title used for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359365_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio359365.this);

        setToolbarTitle(R.string.Audio359365_activity_title);

        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's, which later findViewById calls rely on.
            musicControlsView.setInflatedId(View.NO_ID);
            View childView = musicControlsView.inflate();
            if (childView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons swaps their
        // visibility often; the others only need their click listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change,
        // which fits frequent notifyDataSetChanged calls during playback.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve any saved values
        boolean showingInfo = false;
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        // Restores dialog, title and refresh state saved by onSaveInstanceState; the keys must
        // match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // When the playlist manager is idle, this decides how to get a playlist. An expandable
        // playlist is loaded from the saved file, taking a 86400000 ms (24 hour) maximum age, or 0
        // when a track info dialog is being restored. Otherwise the playlist is built directly
        // from resource arrays.
        if (!Audio359365_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359365_track_types, R.array.Audio359365_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needPrompt = ! showingTrackInfo && ! showingInfo;
                long maxAgeMilliseconds = needPrompt ? 86400000L : 0;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.fileKey = "Audio359365/playlist_827302_576382_359365";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio359365_track_files, R.array.Audio359365_track_titles, R.array.Audio359365_track_descriptions, R.array.Audio359365_track_types);
                // The resource-built playlist takes its modes from preferences and is tagged with
                // this class name as its owner, so later sameness checks against the service see
                // the same identity.
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy. The expandable flags are recomputed only on a fresh
            // start, because restored values are kept. The refresh spinner is shown if it is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio359365_track_types, R.array.Audio359365_track_files);
            }

            if (Audio359365_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyTheme to derive colors from the toolbar theme instead of a supplied text
        // color.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Called after the playlist is built or loaded to bring the list view up to date.
    private void   refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap the playlist so scroll and view holders survive.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, Audio359365.this, Audio359365.this, playlist, R.layout.audio_list_row_audio359365));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the previous scroll position
        SharedPreferences preferences = getPreferences(Audio359365.MODE_PRIVATE);
        if (preferences != null) {
            // The "listIndex" value written by savePlaybackState, defaulting to row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending auto-play starts only if the service is stopped or preparing, or paused on a
        // different playlist, so a track already playing or paused here is not restarted.
        // autoPlayTrack is cleared either way. With no service yet, both flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
            }
            else
                return;
            startFromBeginning = false;
        }
    }

    private void playTrack(int index) {
        // The index is set on the playlist before the adapter check, so the selection moves even
        // if playback cannot start.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter item at this index and a live service reference. The
        // service receives the whole playlist and the index travels in TRACK_INDEX.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes refreshSeekBar call setTrackTitle again, which
            // it does only when this field is null.
            trackTitleView = null;
            // After a disconnect the reference may still be set; this binds again with the play
            // intent and leaves the seek bar refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int newShuffleModeTint;
        // SHUFFLE keeps the current icon and only switches to the active tint; SEQUENTIAL and
        // unknown modes reset the icon with the inactive tint.
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newShuffleModeTint = inactiveIndicatorColor;
                break;
            case SHUFFLE:
                newShuffleModeTint = activeIndicatorColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(newShuffleModeTint, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The mode goes onto both the activity's playlist and the service's. The service's list is
        // reshuffled only when there is no local playlist or sameSource says the two differ, so
        // one shared list is not shuffled twice.
        Playlist audioPlaylist = playlist;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                audioPlaylist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (audioPlaylist == null || servicePlaylist.sameSource(audioPlaylist) == false)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value immediately.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int newRepeatModeTint;
        // OFF and ONE_TRACK pick different icons. ALL_TRACKS reuses the plain repeat icon, and its
        // final tint comes from the SRC_IN filter applied after the switch, like the other two
        // modes.
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newRepeatModeTint = inactiveIndicatorColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newRepeatModeTint = activeIndicatorColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                newRepeatModeTint = activeIndicatorColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(newRepeatModeTint, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through setRepeatMode, and the local playlist's field is set
        // directly; the preference keeps it for later builds.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, unlike getPreferences, so other activities using the same name
        // share these mode settings.
        return getSharedPreferences("com.obtato.bhs.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins, defaulting to SEQUENTIAL when unset. valueOf throws on an
        // unrecognized stored name. The playlist and service fallbacks are reached only when
        // preferences is null.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * One listener serves both buttons, so callers switch on which to tell OK from cancel; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveOnClick, DialogInterface.OnCancelListener cancelListener) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveOnClick)
                .setNegativeButton(android.R.string.cancel, positiveOnClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio359365.this).inflate(R.layout.audio_track_info, null);
                return new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio359365.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) recreates it and prepares a new lookup instead of reusing
                        // a stale one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        // Code 50 returns from the write-settings screen. If writing is still not allowed the
        // pending action is dropped; otherwise it continues to the storage-permission step with
        // the saved type and track.
        switch (requestCode) {
            case 50:
                if (canWriteSettings() == false) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                } else if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skipped unless the dialog is meant to be showing and its view exists, which
                // covers the dialog being restored before data is ready.
                if (! showingTrackInfo || trackInfoView == null)
                    break;
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title) ));

                // Each section shows heading, divider and text only when its value is non-empty,
                // and hides all three otherwise; the same pattern repeats for album, year, status
                // and description.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable because the text has not
                        // been laid out yet during preparation, so scrolling earlier would be
                        // clamped.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem currentItem = gettingTrackInfoItem;
                // No item to look up. Removal is posted rather than done here because the dialog
                // is still being prepared.
                if (currentItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams use a MetadataLoadTask on the stream URL. A URL that already failed
                // skips straight to showing info with an empty result.
                if (currentItem.type.isLive())
                {
                    // A stream whose status page already failed is shown without metadata
                    if (isNewBadHtml(currentItem.url)) {
                        gettingTrackInfoItem = currentItem;
                        MetadataLoadTask metadataTask = new MetadataLoadTask(new MetadataLoadTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(AudioResult metadata) {
                                showTrackInfo(currentItem, metadata);
                            }
                        });
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{currentItem.url});
                        break;
                    }
                    showTrackInfo(currentItem, AudioResult.empty());
                    break;
                }
                gettingTrackInfoItem = currentItem;

                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        new Audio359365_TrackInfoListener(Audio359365.this, currentItem).onTrackInfo(metadata);
                    }
                };
                // Bundled assets are opened as a file descriptor, prefixed with the playlist
                // folder when one is set, and read by AssetInfoTask. Other items go to
                // CacheInfoTask by URL. Both report to trackInfoListener.
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    infoTask = assetTask;
                    try {
                        String fileUrl = currentItem.url;
                        if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder))
                            fileUrl = playlist.folder + "/" + fileUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUrl)});
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(currentItem, AudioResult.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    CacheInfoTask cloudTask = new CacheInfoTask(trackInfoListener);
                    infoTask = cloudTask;
                    cloudTask.execute(new String[]{currentItem.url});
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null URL never counts as new. For example, if lastBadHtml is "a", the URL "a" returns
        // false and "b" returns true.
        if (url != null && ! url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private void setTrackInfo(AudioItem item, AudioResult metadata) {
        String shoutcast;
        // Metadata that is null or the same object as AudioResult.empty() yields just the item
        // title and an empty status section. Otherwise the stream name is appended after a blank
        // line, so a title "Morning" with stream name "Station" becomes "Morning", two line
        // breaks, then "Station".
        if (metadata != null && metadata != AudioResult.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamName().length() > 0 ? item.title + separator + separator + metadata.getStreamName() : item.title);
            // Five status lines: online or offline, current and total listeners, peak, maximum,
            // and bitrate, each built from a formatted string resource.
            shoutcast =
                    getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + separator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those sections; the
        // description comes from the playlist item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(AudioItem item, AudioResult trackInfo) {
        // Called from lookup callbacks. The task fields are cleared at once, but every dialog
        // change is posted to the handler so it runs on the activity's thread.
        final AudioItem currentItem = item;
        final AudioResult metadata = trackInfo;
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the fields are filled and dialog 2
                    // shown, so dialog 2's preparation sees the new values.
                    removeDialog(3);
                    setTrackInfo(currentItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed lookup (null result) records the URL, so its page is not fetched again.
                    if (metadata == null && isNewBadHtml(currentItem.url)) lastBadHtml = currentItem.url;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled and removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // Refresh exists only for expandable playlists. A refresh requested before the menu was
        // built starts here, now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        boolean shouldDelayStart = true;
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldDelayStart = false;
        }
        progressWhenReady = shouldDelayStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens, so
        // changes made through the indicator buttons show up here.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleId = R.id.shuffle_mode_off;
                else
                    shuffleId = R.id.shuffle_mode_on;
                MenuItem shuffleMenuItemToShow = shuffleSubMenu.findItem(shuffleId);
                if (shuffleMenuItemToShow != null)
                    shuffleMenuItemToShow.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItemToShow = repeatSubMenu.findItem(repeatId);
                if (repeatMenuItemToShow != null)
                    repeatMenuItemToShow.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false and also reach the superclass. Repeat entries count
        // as handled only when a playlist exists.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio359365.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String text = "";
                // With a track in the service, the text is "listening to" plus its title (unless
                // it is the no-track text), followed by the item URL after a space. For example,
                // title "Song" and URL "u" give the listening_to string for "Song", then " u".
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.url;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead;
                    // an empty result falls back to naming the app.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio359365.this, appNameRes));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll row and current track are saved before expanding so they can be
                // restored once the rebuilt playlist arrives.
                savePlaybackState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String labelName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if ( ! handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else
            return true;
    }

    private String nowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, then appends the URL
        // after a space. For example, title "Song", artist "A", no album and year "1999" give
        // "Song (A, 1999)"; with no title only the URL is used, and a null item gives the empty
        // text. The result is always wrapped in listening_to.
        String text = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += audioItemTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear)
                                text += ", " + year;
                        } else if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear)
                        text += year;
                    text += ")";
                } else
                    text += audioItemTitle;
                if (audioItem.hasUrl())
                    text += (text.length() > 0 ? " " : "") + audioItem.url;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                text += audioItem.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Listeners for player service-related events
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback never changes these controls.
            if ( ! isPlayingThisPlaylist())
                return;

            if ("com.obtato.bhs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obtato.bhs.extra.STATE");
                intent.getIntExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state, so
                // senders must supply a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no-track text, so
                        // that message stays visible.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing:
                    {
                        // Preparing already shows the pause button and a zeroed position, because
                        // no position is available yet.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // refreshSeekBar reads the duration and restarts the one-second poller,
                        // which ended when playback last paused.
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.obtato.bhs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.obtato.bhs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    String trackTime = TimeFormat.format(trackPosition);
                    setCurrentTimeText(trackTime);
                }
            } else if ("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obtato.bhs.extra.NOW_PLAYING_TEXT");
                // Missing text shows the no-track message. Non-empty text is blanked when the
                // player is stopped and the title is not already that message, matching the
                // Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            } else if ("com.obtato.bhs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obtato.bhs.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    // Listener for cache service events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listener for ringtone service events
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obtato.bhs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obtato.bhs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Listener for playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartServicePlaylist = true;
                // && binds before ||, so the service is not handed the new playlist when it is
                // unbound, or when it holds a playlist that is not the same as the current one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    restartServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio359365_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist was reassigned, so the helper's comparisons against the
                    // playlist field see the new list.
                    restoreTrackAfterSerialization(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Loaded playlists are written back so the saved file carries the current
                    // modes.
                    savePlaylist();
                    if (restartServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    restartServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio359365_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreTrackAfterSerialization(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // No save here, because the expand request asked the manager to save after
                    // expanding.
                    if (restartServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusValue = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    // valueOf throws on an unknown STATUS value. Only expansion errors need
                    // handling, because only expansion runs the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText so it can be saved and restored, and for the no-track
        // comparisons in AudioServiceReceiver.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void restoreTrackAfterSerialization(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its current track. If the
        // service's previous playlist is not the same as the new one, the method returns before
        // changing the service. A match with the playlist field skips the index fix-up.
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.reset();
                if (!previousPlaylist.matches(playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist))
                        return;
                    // The old current index is trusted only if it still points at the service's
                    // playing item. Otherwise the item is looked up in the new playlist, first as
                    // an item and then by URL. If both fail, the index is left unchanged.
                    int targetTrack = previousPlaylist.getCurrentIndex();

                    // If the previous index no longer points at the playing item, look the item up in the new playlist
                    if (targetTrack == -1 || !AudioItem.isSameTrack(previousPlaylist.getItem(targetTrack), audioService.getCurrentItem())) {
                        AudioItem tempItem = audioService.getCurrentItem();
                        if (tempItem != null) {
                            targetTrack = newPlaylist.indexOf(tempItem);
                            if (targetTrack == -1)
                                targetTrack = newPlaylist.indexOf(tempItem.url);
                        } else
                            targetTrack = -1;
                    }
                    if (newPlaylist.isValidIndex(targetTrack))
                        newPlaylist.setCurrentIndex(targetTrack);
                }
                // The new playlist takes over the service's player state so rows and saved state
                // reflect what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        // -1 means no row is completely visible, for example with one very tall row, and is stored
        // as row 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences preferences = getPreferences(Audio359365.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                int trackIndex = 0;
                if (playlist != null) {
                    // The player state and current track are written only when a playlist exists;
                    // "listIndex" is always written.
                    editor.putString("playerState", playlist.playerState.name());
                    trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds an equivalent playlist, including when it is paused or
        // stopped; it does not check that sound is playing.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean cacheFileExists(String fileName) {
        // Requires the bound cache service to resolve the path; null or empty names count as
        // absent.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is passed through the
        // manager's static setLoadedPlaylist before the service starts.
        Intent saveIntent = new Intent("com.obtato.bhs.Audio359365.PlaylistManager.action.SAVE", null, this, Audio359365_PlaylistManager.class);
        saveIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359365_playlist.json");
        Audio359365_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;
        // One Toast is reused so rapid mode toggles replace its text instead of queuing a toast
        // per tap.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Only acts once the time view exists. It forces the view visible so a blink that stops
        // mid-cycle does not leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        // The pause button appears only when playing and the service holds this playlist;
        // otherwise play is shown.
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void refreshSeekBar() {
        // Looked up on every call because onStop drops the reference. The bar is enabled only when
        // the service holds this playlist, and otherwise stays disabled.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values are raw positions
                    // passed straight to seekTo and TimeFormat.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTrackTitle());

                    String timeString = "0:00";
                    {
                        int trackPosition = audioService.getPosition();
                        if (trackPosition != -1) {
                            seekBar.setProgress(trackPosition);
                            timeString = TimeFormat.format(trackPosition);
                        }
                        else
                            seekBar.setProgress(0);

                        setCurrentTimeText(timeString);
                    }

                    {
                        int totalDuration = audioService.getDuration();
                        if (totalDuration != -1) {
                            timeString = TimeFormat.format(totalDuration);
                        }
                        else
                            timeString = "0:00";

                        setTotalTimeText(timeString);
                    }

                    // Restarts the one-second progressUpdater loop, which stops itself whenever
                    // playback is not running.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        // Only user drags seek, and only on this screen's playlist; programmatic
                        // setProgress calls from the poller do not loop back into the player.
                        if (byUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            String trackTime = TimeFormat.format(progress);
                            setCurrentTimeText(trackTime);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        // Lazily caches the view; the blinker does nothing until this has run at least once.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeString);
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeString);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled and the service reference dropped so late callbacks do not
        // act on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last stored offset is kept but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync on restart. An already expanded result is expanded
        // again, a saved one is reloaded with the one-day age, and other statuses are left alone.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio359365_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAgeMilliseconds = 86400000L;
                    loadPlaylist(maxAgeMilliseconds);
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist that carries the same file key, modes and owner
        // as a resource-built one, then passes the resource ids to fill it. SAVE_AFTER_EXPANDING
        // makes the manager write the file itself.
        Intent expandIntent = new Intent("com.obtato.bhs.Audio359365.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359365_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.fileKey = "Audio359365/playlist_827302_576382_359365";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = this.getClass().getName();

        Audio359365_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359365_track_files);
        expandIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359365_track_titles);
        expandIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359365_track_descriptions);
        expandIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359365_track_types);
        expandIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359365_playlist.json");
        expandIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager reads the saved file if it is younger than maxAgeMilliseconds and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.obtato.bhs.Audio359365.PlaylistManager.action.LOAD", null, this, Audio359365_PlaylistManager.class);
        loadIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359365_playlist.json");
        loadIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The player binds at most once per start cycle. The cache service binds on every start
        // and onStop unbinds it, which reruns its connection setup and the cache task.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.obtato.bhs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered only when their field is null; onStop unregisters and nulls
        // each field, so each start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.obtato.bhs.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.obtato.bhs.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.obtato.bhs.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.obtato.bhs.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtato.bhs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obtato.bhs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obtato.bhs.Audio359365.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes from the service immediately if it stayed bound; otherwise onServiceConnected
        // refreshes later.
        refreshSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String getSetTypeLabel(int ringtoneType) {
        int labelResourceId = R.string.ringtone;
        // Only the three RingtoneManager types used by this screen have labels; any other type
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResourceId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // The pending action is recorded first so the permission callbacks can finish it.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Missing storage permission leads to a rationale dialog or a direct request. The
            // request code 1, 2 or 3 doubles as the permission request code so
            // onRequestPermissionsResult can map it back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio359365.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(Audio359365.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending action is
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Write-settings access became a special permission from Android M; older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this app; the outcome arrives
                        // in onActivityResult under code 50.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.obtato.bhs"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denied. The pending
        // action is cleared in every case, including unknown codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void setRingtone(int itemIndex, int type) {
        // Sounds are refused when external storage is not mounted, for live streams, and for phone
        // ringtones without telephony. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obtato.bhs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                    Toast.makeText(Audio359365.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio359365.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && ! Audio359365_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here pairs with the binds in onStart, and the flags are reset so the next
        // start binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so refreshSeekBar and setTrackTitle look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and current track each time the screen leaves the foreground, which
        // refreshPlaylistView reads back.
        savePlaybackState();
        configChanging = false;
    }

    private void applyTheme(int textColor) {
        // -1 derives the active color from the toolbar theme's primary text color. The inactive
        // color starts equal to it and becomes the theme's secondary text color when the theme
        // resolves.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIndicatorColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFromRes(this, toolbarTheme));
            }
        } else {
            activeIndicatorColor = textColor;
        }

        inactiveIndicatorColor = activeIndicatorColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFromRes(this, toolbarTheme), activeIndicatorColor);
        }

        {
            // Transport icons and time texts take the active color; the shuffle and repeat
            // indicators start inactive until updateModeIndicators sets them.
            ImageView img = findViewById(R.id.play);
            if (img != null) {
                img.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
            img = findViewById(R.id.pause);
            if (img != null) {
                img.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
            }

            TextView tv = findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(activeIndicatorColor);
            }

            tv = findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(activeIndicatorColor);
            }
            img = findViewById(R.id.prev);
            if (img != null) {
                img.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
            img = findViewById(R.id.next);
            if (img != null) {
                img.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
            }

            img = findViewById(R.id.indicator_shuffle);
            if (img != null) {
                img.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
            }
            img = findViewById(R.id.indicator_repeat);
            if (img != null) {
                img.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
            }

            tv = findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(activeIndicatorColor);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // A main color of -1 leaves the control bar background unchanged; the text color is
        // applied in either case.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(textColor);
    }

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, cache service and audio
         * service through it.
         */
        Audio359365 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int indexTrack = 0; indexTrack < count && !isCancelled(); indexTrack++) {
                        AudioItem audioItem = activity.playlist.getItem(indexTrack);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record marked downloaded loses that mark when auto-caching is off
                            // or its file is gone. A record in state DOWNLOADED without the mark
                            // gets the mark if the file exists, and otherwise resets to NONE.
                            if (cacheItem.downloaded) {
                                if (!(autoCache && activity.cacheFileExists(cacheItem.path))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.cacheFileExists(cacheItem.path))
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading when auto-download is on and they are
                            // downloadable and not live. Items marked playing or streaming that
                            // are not the service's current track are set to STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped player leaves it unchanged.
                        if (samePlaylist && isCurrentItem) {
                            CacheItem.CacheState itemStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    itemStatus = CacheItem.CacheState.STREAMING;
                                else
                                    itemStatus = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                itemStatus = CacheItem.CacheState.PAUSED;
                            } else
                                continue;
                            activity.cacheService.setStatus(url, itemStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player, only the downloaded-file checks from the branch above are
                    // made.
                    int count = activity.playlist.size();
                    for (int indexTrack = 0; indexTrack < count && !isCancelled(); indexTrack++) {
                        AudioItem audioItem = activity.playlist.getItem(indexTrack);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.url;

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (autoCache && activity.cacheFileExists(cacheItem.path))
                                    continue;
                                activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoCache && activity.cacheFileExists(cacheItem.path))
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a finished, uncancelled run that changed something and
            // only while the recycler still exists.
            if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
