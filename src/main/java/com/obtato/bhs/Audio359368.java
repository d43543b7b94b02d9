/*
 * Shows one playlist of audio tracks with play, pause, stop, previous, next, shuffle, repeat and a
 * seek bar, and drives playback through a bound AudioService while AudioCacheService tracks
 * downloaded copies. The playlist is either built at once from resource arrays or, when the track
 * list can expand, loaded, expanded and saved by Audio359368_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so service calls are
 * guarded by null checks or by isPlayingThisPlaylist. Shuffle and repeat modes live in shared
 * preferences and are pushed to the local playlist, the service and the indicator icons together.
 * A per-track context menu offers track info, sharing, downloads and setting a track as a
 * ringtone, notification or alarm sound after a settings and storage permission round trip.
 */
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

public class Audio359368 extends AndromoActivity
implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it to check this activity against the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Created on the first showToast call and then reused, so a new status message replaces the
     * text of the same Toast object instead of building another one.
     */
    private Toast toast = null;

    /**
     * The running track info lookup, if any; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Fields shown by the track info dialog: showTrackInfo fills them, onPrepareDialog writes them
     * into the dialog view, and onSaveInstanceState stores them so the dialog can be rebuilt after
     * recreation. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog once the view is laid out; showTrackInfo resets it to 0 for
     * each new lookup.
     */
    int trackInfoScrollY;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it; restored
     * from saved state, where it also makes onCreate load the playlist file with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info progress dialog 3 fetches when it is prepared; it is parcelled into saved
     * state, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * URL of the last live stream whose metadata lookup gave a null result; isNewHtml compares
     * against it, so that URL skips the lookup and shows an empty result instead.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * -1 means not resolved yet; onCreate looks it up once through AppInfo, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appNameRes = -1;

    private int toolbarColor;

    /**
     * Set when the player connection reports in and set to null in onDestroy; it may still be
     * non-null while serviceBound is false, since onServiceDisconnected only clears the flag.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * This receiver field and the two below are non-null exactly while registered with
     * localBroadcastManager: onStart registers a receiver when its field is null, and onStop
     * unregisters it and sets the field back to null, so start and stop cycles do not register
     * twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started anew each time the cache service connects and cancelled in onStop; its loop checks
     * isCancelled, so a cancel ends the sweep between tracks.
     */
    private CacheSyncTask backgroundTask;

    /**
     * When set, the first point where both the service and the playlist are available plays track
     * 0 and then clears it; onCreate starts it false.
     */
    private boolean autoPlayPending;

    private boolean retainingConfig;

    /**
     * True between the cache service connecting and onStop unbinding it or the service
     * disconnecting; onStop only unbinds when it is set.
     */
    private boolean cacheBound;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; saved across
     * recreation and compared with the no track text to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * The refresh action item, or null when onCreateOptionsMenu removed it or has not run yet;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh animation was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved across recreation.
     */
    private boolean progressStartPending;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable or
     * restores it from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe tracks the playlist manager has to expand; it picks
     * between the manager path and building the playlist directly, and decides whether onStop and
     * onRestart save or reload the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * The list shown in the recycler view; replaced by the manager's playlist on load or expand
     * broadcasts, and swapped for the service's own instance when the service already holds the
     * same playlist.
     */
    private Playlist playlist;

    /**
     * -1 in both means nothing is waiting. Otherwise they keep the sound type code (1 ringtone, 2
     * notification, 3 alarm) and the track index across the settings screen and the storage
     * permission request, and the dialog, result and permission callbacks reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheControl activeCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint colours for the control icons; applyThemeColors replaces these defaults, and the
     * shuffle and repeat indicators switch between the two to show whether a mode is on.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, which stops a second bind while the first
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries: the context menu adds
     * an entry only when its flag is set, and onContextItemSelected ignores a selection whose flag
     * is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action; when true it is pinned to the
     * toolbar with the share icon.
     */
    private boolean shareMenuVisible = true;


    /**
     * Flipped on each blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted by showTrackInfo and onPrepareDialog touch dialogs and views on that thread.
     */
    private final Handler mainHandler = new Handler();

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label is looked up lazily by setCurrentTimeText, so a tick before that
                // lookup does nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it plays once
     * service and playlist are both ready, is then reset to -1, and takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;


    /**
     * Completes the player binding: stores the service, refreshes the seek bar and reconciles
     * playlists. If the service has no playlist it receives this one without auto start; if it
     * already holds the same playlist, the activity adopts the service's instance so its current
     * index and state show in the list. A pending auto play runs after the playlists are
     * reconciled, and the mode icons are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service)
            {
                // The binder only holds a reference to the service; the cast gives direct access
                // to its methods.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Must come after audioService is set, since bindSeekBar reads the duration,
                // position and title from it.
                bindSeekBar();
                // A service that is already paused starts the blinking time label at once.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // Empty service: hand over this playlist from index 0 but leave playback
                        // stopped.
                        if (svcPlaylist == null || svcPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                        }
                        else if (playlist.isSameAs(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                        // An explicit track from the intent wins over autoPlayPending; either is
                        // consumed here so it plays only once. Example: AutoPlayTrack 3 plays
                        // index 3 and leaves both cleared.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // Icons are refreshed from the saved preferences each time the service connects,
                // whether or not a playlist exists yet.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                updateShuffleIcon(shuffleMode);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIcon(repeatMode);
            }

            // Only the flag is cleared; audioService still points at the old object.
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

    /**
     * Cache binding: on connect it selects and preloads the cache data files and starts a
     * CacheSyncTask that checks each playlist entry's cache record against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preload("Audio359368_cache.dat");
                // A new task per connection; onStop cancels it, and it reads the playlist and both
                // services through the activity reference set here.
                backgroundTask = new CacheSyncTask();
                backgroundTask.activity = Audio359368.this;
                backgroundTask.execute();
            }

            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                activeCacheTask = null;
            }
        };

    /**
     * Moves the seek bar and time label to the service's position and reschedules itself one
     * second later while the service reports playing, so polling stops on its own after pause or
     * stop, or once onStop has cleared seekBar. A position of -1 sets progress -1 and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormat.format(pos));
                        }
                        else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Row taps play the tapped track; a negative position, such as RecyclerView.NO_POSITION (-1),
     * is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id and an action code as its group id (6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share), and onContextItemSelected
     * decodes the pair. Example: sharing track 5 gives group 4, id 5. Without a playlist or a
     * valid index no entries are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                     index,
                     0,
                     R.string.audio_context_menu_track_info);
        }
        else {
            // A null item at a valid index gets the generic title and no track info entry, but the
            // other actions still appear.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a device with a phone radio.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1,
                     index,
                     0,
                     R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2,
                     index,
                     0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3,
                     index,
                     0,
                     R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4,
                     index,
                     0,
                     R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio359368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercases the fixed type name, so the result is always "audio_event".
     */
    private static String getEventName() {
        String typeName = "Audio".toLowerCase();
        return typeName + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsThenSet's trip to the system write settings
     * screen. The result code is not read; canWriteSettings is checked again instead, and when the
     * right is now held and a request is waiting it goes on to the storage permission step.
     * Otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestMediaPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control panel buttons by view id. Play, pause and stop go to the service
     * through startService intents and do nothing before it connects; previous and next go to the
     * service only while it plays this playlist and otherwise just move the list's cursor; shuffle
     * and repeat cycle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // The service takes this playlist before the play intent is sent, and the
                    // intent asks for the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE",
                                    0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                else {
                    // Not playing this playlist: step the local cursor and redraw the rows so the
                    // highlighted track moves, without starting playback.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String toastText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, toastText);
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the entries built in onCreateItemContextMenu and the download and playback entries
     * (groups 11 to 19), reading the track index from the item id and the action from the group
     * id. Each handled group returns true even when nothing could be done, so a missing playlist
     * or item ends quietly, and unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 carries no track index, so super handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound types 1 to 3 share one flow: without the system write settings right the user
            // is sent to that screen first; with it the storage permission step runs and then
            // setAsRingtoneOrSound.
            case 1:
                if (!ringtoneAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestMediaPermissionThenSet(1, id);
                }
                else {
                    requestWriteSettingsThenSet(1, id);
                }
                return true;
            case 2:
                if (!notificationAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestMediaPermissionThenSet(2, id);
                }
                else {
                    requestWriteSettingsThenSet(2, id);
                }
                return true;
            case 3:
                if (!alarmAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestMediaPermissionThenSet(3, id);
                }
                else {
                    requestWriteSettingsThenSet(3, id);
                }
                return true;
            case 4:
                if (!shareAllowed) {
                    return true;
                }
                Intent shareIntent = null;
                String trackText = "";
                // Share text comes from the selected track via buildNowPlayingText; a missing
                // playlist or item shows an error toast and no share sheet opens.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        trackText = buildNowPlayingText(selectedItem);
                        if (trackText.length() == 0) {
                            // An empty text falls back to a message naming the app.
                            trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            case 6:
                if (playlist == null) {
                    return true;
                }
                // Track info only records the item and shows progress dialog 3; onPrepareDialog
                // starts the actual lookup from pendingTrackItem.
                AudioItem trackInfoItem = playlist.getItem(id);
                if (trackInfoItem != null) {
                    boolean isLiveStream = trackInfoItem.type.isLive();
                    pendingTrackItem = trackInfoItem;
                    showDialog(3);
                }
                return true;
            // Download then play, only for downloadable, non-live tracks. The cache service is
            // given a PendingIntent wrapping a PLAY intent for AudioService with this track index,
            // the playlist id, the manager prefix, the title and a nested PendingIntent that
            // reloads the playlist file.
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem downloadItem = playlist.getItem(id);
                if (downloadItem != null) {
                    if (downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        // Both PendingIntents take request codes from IdGenerator.next();
                        // PendingIntents whose intents and request codes are equal are treated by
                        // the system as one.
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String message = downloadItem.title;
                        Intent inner = new Intent("com.obtato.bhs.audio.action.PLAY",
                                                  null,
                                                  this,
                                                  AudioService.class);
                        inner.putExtra("com.obtato.bhs.extra.TRACK_INDEX", id);
                        inner.putExtra("com.obtato.bhs.extra.PLAYER_TYPE",
                                       0);
                        if (activePlaylist != null) {
                            inner.putExtra("com.obtato.bhs.extra.PLAYLIST_ID",
                                           activePlaylist.id);
                        }
                        inner.putExtra("com.obtato.bhs.extra.PLAYLIST_MANAGER_PREFIX",
                                       Audio359368_PlaylistManager.getActionPrefix());
                        if (message != null && !message.isEmpty()) {
                            inner.putExtra("com.obtato.bhs.extra.TITLE", message);
                        }
                        Intent innerLoadIntent = Audio359368_PlaylistManager.createLoadIntent(
                                                                                              this, "Audio359368_playlist.json");
                        inner.putExtra("com.obtato.bhs.extra.PLAYLIST_LOAD_INTENT",
                                       PendingIntent.getService(this,
                                                                IdGenerator.next(),
                                                                innerLoadIntent,
                                                                0));
                        PendingIntent resume = PendingIntent.getService(this,
                                                                        requestCode,
                                                                        inner,
                                                                        0);
                        if (resume != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent, which starts the service if
                            // needed.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.url,
                                                                false,
                                                                true,
                                                                resume);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.obtato.bhs.extra.FROM_URI", downloadItem.url);
                                downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY_INTENT", resume);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            // Plain download: the same checks, autoplay off, and no PendingIntent.
            case 12:
                if (playlist == null) {
                    return true;
                }
                AudioItem downloadItem2 = playlist.getItem(id);
                if (downloadItem2 != null) {
                    if (downloadItem2.isDownloadable() && !downloadItem2.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem2.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.obtato.bhs.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.obtato.bhs.extra.FROM_URI", downloadItem2.url);
                            downloadIntent.putExtra("com.obtato.bhs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent path for it here.
            case 13:
                if (playlist == null || audioCacheService == null) {
                    return true;
                }
                AudioItem cancelItem = playlist.getItem(id);
                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.url);
                }
                return true;
            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; other rows do nothing.
            case 16:
                boolean pausingBackgroundTrack = false;
                if (audioService != null && playlist != null) {
                    pausingBackgroundTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);
                    if (pausingBackgroundTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                              null,
                                                              this,
                                                              audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                boolean stoppingBackgroundTrack = false;
                if (audioService != null && playlist != null) {
                    stoppingBackgroundTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);
                    if (stoppingBackgroundTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                             null,
                                                             this,
                                                             audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Restart: for the service's current track it seeks to 0; in both cases the cache
            // service's saved position for the track's key is set to 0 when that service is bound,
            // and the list is redrawn. With no cache service and another track, nothing changes.
            case 18:
                boolean restartingTrack = false;
                if (audioService != null && playlist != null) {
                    restartingTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);
                    boolean refreshNeeded = false;
                    if (restartingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemKey(id), 0);
                        }
                        refreshNeeded = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemKey(id), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist == null) {
                    return true;
                }
                AudioItem deleteItem = playlist.getItem(id);
                if (deleteItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(deleteItem.url);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.obtato.bhs.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                        deleteIntent.putExtra("com.obtato.bhs.extra.FROM_URI", deleteItem.url);
                        startService(deleteIntent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the recycler
     * view is set up before any playlist reaches refreshPlaylistAdapter, and saved state is read
     * before choosing the playlist path, because showingTrackInfo changes the load age. A playlist
     * manager that is already loading is left to finish, and its broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        boolean restoringTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359368_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(android.view.ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Buttons are kept in fields so updatePlayPauseVisibility can toggle them later without
        // another lookup.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Restores the fields written by onSaveInstanceState under the same keys; a pending track
        // item also counts as restoring track info, which shortens the playlist load age below.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = inState.getString("LastBad7Html");

            pendingTrackItem = inState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status back into the title view straight away.
                setTrackTitleText(statusText);
            }

            progressStartPending = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Manager idle: an expandable playlist is loaded from its saved file with a max age of
        // 86400000 ms, the same value onRestart writes as 24 * 60 * 60 * 1000, or 0 while track
        // info is shown or being restored; a plain playlist is built here from the resource arrays
        // and shown at once.
        if (!Audio359368_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio359368_track_types,
                                                    R.array.Audio359368_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expiration = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    expiration = 0L;
                }
                loadPlaylistFile(expiration);
            }
            else {
                // Direct build from the file key, the resource arrays, automatic expansion and the
                // saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audio359368/playlist_827302_576382_359368";
                builder = builder.withResources(this,
                                                R.array.Audio359368_track_files,
                                                R.array.Audio359368_track_titles,
                                                R.array.Audio359368_track_descriptions,
                                                R.array.Audio359368_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Manager busy: the flags are set only on a fresh start, since saved state already
            // restored them, and a running expansion shows the refresh animation.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Audio359368_track_types,
                                                        R.array.Audio359368_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio359368_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds two dialogs. 2 shows the details gathered by a lookup, in trackInfoView for
     * onPrepareDialog to fill, and its OK button and cancel both clear showingTrackInfo. 3 is the
     * indeterminate progress shown while the lookup runs; cancelling it aborts the task and
     * removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int key) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh action
     * only when needRefreshAction is set. A refresh animation requested before the menu existed
     * starts here through progressStartPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished track info lookup and forgets the pending item and the service
     * reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions; handled stays false for the shuffle entries and unknown ids, so those are
     * passed on to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The list position is saved before the manager is asked to expand the playlist again.
            savePlaybackPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.share:
            Intent shareIntent = null;
            String trackText = "";
            // Share text prefers the service's current track: the listening_to text with its
            // title, unless the title is empty or the no track text, followed by the track's URL.
            // Without a service track it uses the local current item, and with neither it names
            // the app. Example: title "T" and URL "u" give the listening_to text for "T", a space,
            // then "u".
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getTrackTitle();
                if (trackName != null
                    && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, trackName);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackItem.url;
                }
            }
            else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
            startActivity(shareIntent);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * The list scroll position and the playlist's state and index are stored each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs just before they show. For 2, each optional section (artist, album, year,
     * stream status, description) shows its heading, separator and text only when its field is
     * non-empty. For 3, it picks and starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Example: a null or empty title shows the track_has_no_title text.
                    String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle;
                    titleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // ScrollView clamps scrollTo to its content, so the saved offset is
                            // posted to run after the description has been laid out.
                            scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
            }
        }

        else if(id == 3) {
            // Live streams use the metadata lookup unless their URL failed last time, in which
            // case an empty result is shown straight away; other tracks use CacheInfoTask with the
            // URL, or AssetInfoTask with a descriptor for a packaged asset.
            AudioItem trackInfoItem = pendingTrackItem;
            if (trackInfoItem != null) {
                boolean liveStream = trackInfoItem.type.isLive();
                if (liveStream) {
                    if (isNewHtml(trackInfoItem.url)) {
                        pendingTrackItem = trackInfoItem;
                        MetadataCallback callback = new MetadataCallback(this, trackInfoItem);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        pendingTask = task;
                        task.execute(trackInfoItem.url);
                    }
                    else {
                        showTrackInfo(trackInfoItem, AudioResult.empty());
                    }
                }
                else {
                    pendingTrackItem = trackInfoItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, trackInfoItem);
                    if (!trackInfoItem.isAsset()) {
                        CacheInfoTask cacheTask = new CacheInfoTask(callback);
                        pendingTask = cacheTask;
                        cacheTask.execute(trackInfoItem.url);
                    }
                    else {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        AssetFileDescriptor assetFd = null;
                        try {
                            String fullPath = trackInfoItem.url;
                            // Assets are opened under the playlist's folder when it has one.
                            // Example: folder "music" and URL "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            assetFd = getAssets().openFd(fullPath);
                            assetTask.execute(assetFd);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                    }
                }
            }
            else {
                // With nothing to look up, the progress dialog is removed the same deferred way.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved modes: any shuffle mode other than SEQUENTIAL
     * checks "on", and repeat checks off unless ONE_TRACK or ALL_TRACKS is saved.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that requestMediaPermissionThenSet uses as request codes; a
     * grant applies the waiting track as that sound. A denial, an empty result from an interrupted
     * request, or any other code sets nothing, and the waiting request is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the stopped state re-syncs an expandable playlist: after an expansion it
     * expands again, after a save it reloads the file with a one day max age, and any other status
     * leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();
            PlaylistStatus expandStatus = Audio359368_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The dialog's scroll offset is written
     * only while the dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service through a START intent unless a bind is already pending or done,
     * and binds the cache service. Registers the three local receivers only if they are not
     * registered yet, then refreshes the seek bar from any service already bound. Binding results
     * arrive in playerConnection and cacheConnection.
     */
    @Override
    protected void  onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obtato.bhs.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE",
                            0);

            bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // These local broadcasts from the service drive the play and pause buttons, the seek
            // bar and the title text through AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.obtato.bhs.broadcast.STATE_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtato.bhs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtato.bhs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtato.bhs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager replies: loaded, not loaded (which triggers an expansion), saved,
            // expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        bindSeekBar();
    }

    /**
     * Saves the playlist file unless a save is running, stops the cache sweep, unbinds both
     * services, unregisters the receivers and drops cached views so the next start looks them up
     * again. Clearing seekBar also stops progressUpdater at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio359368_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        if (serviceBound) {
            // serviceBinding is reset with the bound flag so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 means no swatch, so the panel keeps its background; the text colour is
     * always passed on to recolour the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout panel = findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint(){}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example, title "A" with
     * only year "B" gives "A (B)". Without a title, the uri is used, and an empty string is passed
     * when neither exists.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "A", artist "C", year "B" and URL "u" give "A (C, B) u" inside the
        // listening_to text; album, artist and year appear in that order, joined with commas.
        String trackName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            trackName = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                trackName += " (";
                if (hasAlbum) {
                    trackName += album;
                    if (hasArtist) {
                        trackName += ", " + artist;
                    }
                    if (hasYear) {
                        trackName += ", " + year;
                    }
                }
                else {
                    if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackName += year;
                    }
                }
                trackName += ")";
            }
            if (item.hasUrl()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.url;
            }
        }
        else if (item != null && item.url != null && item.url.length() > 0) {
            trackName = item.url;
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Storage step of setting a sound. The request code and track index are saved first, because
     * the permission answer arrives later in onRequestPermissionsResult with only the code.
     * Without the permission it shows a rationale dialog when Android suggests one, otherwise it
     * asks directly; with it, the sound is applied at once and the waiting request cleared.
     */
    private void requestMediaPermissionThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this,
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         public final void onClick(DialogInterface dialog, int which) {
                                             switch(which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // The request reuses pendingRequestCode so
                                                     // onRequestPermissionsResult knows which sound type
                                                     // to set.
                                                     ActivityCompat.requestPermissions(Audio359368.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestCode);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         public final void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(pendingTrackIndex,
                                         RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(pendingTrackIndex,
                                         RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(pendingTrackIndex,
                                         RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis along as the
     * file's allowed age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.obtato.bhs.Audio359368.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio359368_PlaylistManager.class);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359368_playlist.json");
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a lookup: the pending task and item are cleared at once, and the dialog work is posted
     * to mainHandler so it runs on the main thread whichever thread calls this. The progress
     * dialog is removed, the fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        pendingTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                        String description;
                        String statusLine = "";
                        String serverName = item.title;
                        // AudioResult.empty() is compared by reference, so the empty result is
                        // handled like null and leaves the status text empty.
                        if (result != null && result != AudioResult.empty()) {
                            String nl = System.getProperty("line.separator");
                            description = result.getStreamName();
                            if (description.length() > 0) {
                                serverName += nl + nl + description;
                            }
                            // Example: an online stream with 5 of 10 listeners gives lines for
                            // online status, current listeners, peak listeners, max listeners and
                            // bitrate, each formatted from string resources and joined with the
                            // line separator.
                            statusLine +=
                                getString((result.online != 0) ?
                                          R.string.metadata_status_online :
                                          R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.totalListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                            result.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                            result.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                            result.bitrate);
                        }
                        else {
                            serverName = item.title;
                        }
                        // Artist, album and year are blanked so those sections are hidden; the
                        // status text fills the stream section.
                        trackInfoShoutcast = statusLine;
                        trackInfoTitle = serverName;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        // A failed lookup (null result) records the URL, so its page is not
                        // fetched again.
                        if (result == null && isNewHtml(item.url)) lastBadHtml = item.url;
                    }
                });
        }
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise any phone type
     * except PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int phoneType = manager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 the write settings right is read through Settings.System.canWrite; older
     * versions always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Settings step of setting a sound, used when the write settings right is missing: it saves
     * the waiting request and, on OK, opens the system screen for this package with request code
     * 50, which onActivityResult checks. Cancel and the negative button drop the waiting request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 public final void onClick(DialogInterface dialog, int which) {
                                     switch(which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.obtato.bhs"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 public final void onCancel(DialogInterface dialog) {
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });

    }

    // Brings the service's playlist in line with a newly loaded one, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without a bound service or a new playlist. If the service holds a
        // playlist that does not match the shown one, it is only replaced when it is the same
        // playlist as the new one, and the new one's current index is pointed at the service's
        // playing track.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.reset();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if its item there is still the playing track;
                    // otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by URL. Example: the playing track moved from index 2 to 4
                    // after expansion, so the lookup gives 4 and the new playlist points there.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index),
                                                              audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets the new playlist in every case that reaches here, including when it
            // had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty status text is ignored.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the active colour from the toolbar theme's primary text colour, keeping the
     * previous value if the theme cannot be resolved; any other value is used as is. The inactive
     * colour is the theme's secondary colour derived from the active one, or the active colour
     * itself without a theme. Play, pause, previous, next and the time and title labels get the
     * active colour, while shuffle and repeat start inactive.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFromRes(this, theme));
            }
        }
        else {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;

        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFromRes(this, theme), activeIconColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at the index, a non-live
     * track and, for ringtones, a phone radio, toasting the reason at the first failure. Passing
     * all, it hands the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        String mediaState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                                         getMediaTypeLabel(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlistLocal = playlist;
        if (playlistLocal == null) {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlistLocal.isValidIndex(index)) {
            item = playlistLocal.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_ITEM",
                                item);
        ringtoneIntent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_FOLDER",
                                playlistLocal.folder);
        ringtoneIntent.putExtra("com.obtato.bhs.SetRingtoneService.RINGTONE_TYPE",
                                type);
        startService(ringtoneIntent);
    }

    /**
     * The label is looked up on first use and kept.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Moves the playlist cursor, then plays only when the adapter has an item at that index and
     * the service is connected. The service takes the playlist with auto start off and receives a
     * PLAY intent for the index. The title view is dropped so bindSeekBar reloads the title, and
     * the same intent binds the service if it is not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                                             null,
                                             this,
                                             audioService.getClass());
            intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Records the text in statusText even when the view does not exist yet, so it can be saved.
     */
    private void setTrackTitleText(String trackTitleText) {
        this.statusText = trackTitleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * Starts an expansion: a playlist built without resource arrays, with the file key and the
     * saved modes, is registered as the manager's current playlist, and the EXPAND intent names
     * the resource arrays, the file name and a save once done. The refresh animation runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obtato.bhs.Audio359368.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio359368_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audio359368/playlist_827302_576382_359368";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Playlist pl = builder.build();

        Audio359368_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359368_track_files);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359368_track_titles);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359368_track_descriptions);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359368_track_types);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359368_playlist.json");
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points it at the new playlist, then scrolls to the row
     * savePlaybackPosition stored. A waiting auto play starts only when the service is stopped or
     * preparing, or paused on a different playlist, so a paused track of this playlist is not
     * restarted; the request is consumed either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359368));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist =
                    !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() ||
                    (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean differentPlaylist =
                    !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStoppedOrPreparing() ||
                    (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file shared by every instance of this activity, holding the shuffle and repeat
     * modes, unlike getPreferences, which keeps this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obtato.bhs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when none was saved; the playlist and service fallbacks
     * apply only when no preferences object is returned. Enum.valueOf throws for a name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                                                      Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in this activity's preferences; commit writes them before
     * returning.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstListIndex == RecyclerView.NO_POSITION) {
                firstListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Same pattern as getRepeatMode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                                                       Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when the service is connected and holds the same playlist as this activity; it
     * gates seeking, the service side of previous and next, and every player broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Registers this playlist as the manager's current one, then sends SAVE with the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.obtato.bhs.Audio359368.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio359368_PlaylistManager.class);
        intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", "Audio359368_playlist.json");

        Audio359368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the seek bar up again each time, since onStop clears it. It stays disabled unless the
     * service plays this playlist; then max becomes the track duration, progress and both time
     * labels follow the service, and polling starts one second later if playing. With no track
     * only progress resets. The title is read from the service only when trackTitleView was
     * cleared, as onStop and playTrackAt do.
     */
    private void bindSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if(audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormat.format(position));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // setProgress calls from code report fromUser false, so only user drags
                        // seek, and only while the service plays this playlist.
                        if (fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar){}
                    public final void onStopTrackingTouch(SeekBar seekBar){}
                });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null, and false for the URL whose lookup last failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * SEQUENTIAL uses the plain shuffle drawable in the inactive colour; SHUFFLE keeps the current
     * drawable and switches to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }
        int color;
        switch(shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turned on, and on the service's
     * playlist, which is reshuffled only when it does not share a source with the local one or
     * there is no local one. The icon, the saved preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (pl.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }

        Playlist srvPl = audioService != null ? audioService.getPlaylist() : null;
        if (srvPl != null) {
            srvPl.shuffleMode = shuffleMode;
            boolean changePending = srvPl.shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (changePending) {
                changePending = pl != null ? !srvPl.sameSource(pl) : true;
            }
            if (changePending) {
                srvPl.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS both use the plain repeat drawable, told apart by colour; ONE_TRACK uses
     * the repeat-one drawable in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch(repeatMode) {
        case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveIconColor;
            break;
        case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeIconColor;
            break;
        case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeIconColor;
            break;
        default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves it, so
     * the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getMediaTypeLabel(int type) {
        int resourceId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_ALARM) {
            resourceId = R.string.alarm_sound;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            resourceId = R.string.notification_sound;
        }
        else if (type == RingtoneManager.TYPE_RINGTONE) {
            resourceId = R.string.ringtone;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * okHandler serves both buttons, so each handler passed here switches on which; dismissing the
     * dialog another way calls cancelHandler.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * If the refresh item is not known yet, the request is kept in progressStartPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean delayed = true;
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        }
        progressStartPending = delayed;
    }

    /**
     * Also clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Background sweep started when the cache service connects. For each playlist track with a
     * cache record it checks the record against the file on disk, and with a connected player it
     * also starts queued downloads, marks stale playing states stopped and sets the current
     * track's state from the player. It returns whether it changed any record, and onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio359368 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean taskWorkDone = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem current = isSamePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;

                        boolean isCurrentItem = item.isSameAs(current);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cached = activity.audioCacheService.getItem(uri);
                            // A record in state DOWNLOADED but not flagged downloaded is checked:
                            // an existing file sets the flag, otherwise the state falls back to
                            // NONE. The file only counts when caching is enabled and the record
                            // has a path. Example: with caching disabled verified stays false and
                            // the record resets to NONE.
                            if (!cached.downloaded) {
                                if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = false;
                                    String verifiedPath = null;
                                    if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cached.path != null
                                        && cached.path.length() > 0) {
                                        verifiedPath = activity.audioCacheService.getCachePath(cached.path);
                                        verified = new File(verifiedPath).exists();
                                    }

                                    if (verified) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                                                 uri, CacheItem.CacheState.NONE);
                                    }
                                    taskWorkDone = true;
                                }
                            }
                            else {
                                // A flagged record whose file is gone, or any flagged record while
                                // caching is disabled, loses its flag.
                                boolean verified = false;
                                if (cacheEnabled
                                    && activity.audioCacheService != null
                                    && cached.path != null
                                    && cached.path.length() > 0) {
                                    verified = new File(
                                                        activity.audioCacheService.getCachePath(cached.path))
                                        .exists();
                                }
                                if (!verified) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    taskWorkDone = true;
                                }
                            }
                            CacheItem.CacheState state = cached.state;
                            // With auto download on, queued downloadable non-live tracks are
                            // started; tracks still marked PLAYING or STREAMING that are not the
                            // service's current track are marked STOPPED.
                            if (queueEnabled
                                && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                    && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                      || state == CacheItem.CacheState.STREAMING)
                                     && (!isSamePlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(
                                                                         uri, CacheItem.CacheState.STOPPED);
                                taskWorkDone = true;
                            }
                        }
                        // The current track's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and nothing is written in any other player
                        // state.
                        if (isSamePlaylist && isCurrentItem) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(
                                                                     uri, newStatus);
                            taskWorkDone = true;
                        }
                    }
                }
                else {
                    // Without a connected player only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cached = activity.audioCacheService.getItem(uri);
                            if (cached.downloaded) {
                                boolean verified = false;
                                if (cacheEnabled
                                    && activity.audioCacheService != null
                                    && cached.path != null
                                    && cached.path.length() > 0) {
                                    verified = new File(
                                                        activity.audioCacheService.getCachePath(cached.path))
                                        .exists();
                                }
                                if (!verified) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    taskWorkDone = true;
                                }
                            }
                            else {
                                if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = false;
                                    String verifiedPath = null;
                                    if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cached.path != null
                                        && cached.path.length() > 0) {
                                        verifiedPath = activity.audioCacheService.getCachePath(cached.path);
                                        verified = new File(verifiedPath).exists();
                                    }

                                    if (verified) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                                                 uri, CacheItem.CacheState.NONE);
                                    }
                                    taskWorkDone = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean because the task's result type is Object.
            return new Boolean(taskWorkDone);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && ((Boolean)result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Receives the player's local broadcasts and applies them only while the service plays this
     * playlist. STATE_CHANGED updates the title, buttons, blink and seek bar for the new state and
     * then redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates
     * the title; ERROR shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obtato.bhs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obtato.bhs.extra.STATE");
                intent.getIntExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state
                    = AudioService.PlayerState.valueOf(stateString);
                // Preparing and Playing show pause and stop the blink with the label left visible;
                // Stopped resets to 0:00, shows play and clears a real title; Paused shows play
                // and starts the blink. Playing rebinds the seek bar, which restarts progress
                // polling.
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    updatePlayPauseVisibility(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseVisibility(false);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    bindSeekBar();

                    updatePlayPauseVisibility(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseVisibility(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obtato.bhs.broadcast.POSITION_CHANGED"
                     .equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.obtato.bhs.extra.SEEK_POSITION",
                                           0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED"
                     .equals(action)) {
                String text = intent.getStringExtra(
                                               "com.obtato.bhs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no track text. Non-empty text is blanked while the service
                // is stopped and the title shows something other than the no track text. Example:
                // stopped, with title "X" and new text "Y", gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                         && audioService.getState() == AudioService.PlayerState.Stopped
                         && statusText != null
                         && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.obtato.bhs.broadcast.TRACK_CHANGED".equals(
                                                             action)) {}
            else {
                if ("com.obtato.bhs.broadcast.ERROR"
                    .equals(action)) {
                    String text = intent.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * current playlist with the saved modes, sync it into the service, refresh the list and icons,
     * and hand it to the service when the service held the earlier local playlist or none. Loading
     * also saves the file and rebinds the seek bar; expanding stops the refresh animation.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: false without a service, true when the
                // service has no playlist or the same one as the current local playlist.
                boolean checkPending = true;

                if (audioService == null) {
                    checkPending = false;
                }
                else {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        checkPending = svcPlaylist.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fullPlaylist =
                    Audio359368_PlaylistManager.getCurrentPlaylist();
                if (fullPlaylist != null) {
                    playlist = fullPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back to its file at once.
                    savePlaylistFile();

                    if (checkPending) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean checkPending = true;

                if (audioService == null) {
                    checkPending = false;
                }
                else {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        checkPending = svcPlaylist.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist fullPlaylist =
                    Audio359368_PlaylistManager.getCurrentPlaylist();
                if (fullPlaylist != null) {
                    playlist = fullPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (checkPending) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else {
                if ("com.obtato.bhs.Audio359368.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stateString =
                        intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.STATUS");
                    if (stateString != null) {
                        PlaylistStatus status =
                            PlaylistStatus.valueOf(stateString);
                        switch (status) {
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obtato.bhs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obtato.bhs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each result builds a new Audio359368_TrackInfoListener for this activity and the stored item
     * and passes the track info to it.
     */
    public final class TrackInfoCallback implements TrackInfoListener {
        private AudioItem item;
        TrackInfoCallback(final Audio359368 activity, final AudioItem item) {
            this.item = item;
        }
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo){
            new Audio359368_TrackInfoListener(Audio359368.this, item).onTrackInfo(trackInfo);
        }
    }

    /**
     * Passes the stream metadata to showTrackInfo, which moves the dialog work onto the main
     * thread; a null result there records the URL as failed.
     */
    public class MetadataCallback implements MetadataLoadTask.DownloadListener {
        private AudioItem item;
        MetadataCallback(final Audio359368 activity, final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(final AudioResult result) {
            showTrackInfo(item, result);
        }
    }
}
