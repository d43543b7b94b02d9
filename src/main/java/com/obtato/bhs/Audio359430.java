/*
 * Shows an audio playlist in a RecyclerView under a bar of music controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when its sources are expandable, loaded,
 * expanded and saved by the Audio359430_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers, and onStop saves, unbinds and unregisters, so the service fields can be null outside
 * that window. Shuffle and repeat modes are kept in SharedPreferences and pushed to both the local
 * and the service playlist. Context and options menus lead to sound setting with its permission
 * steps, sharing, a track info dialog filled by background tasks, and cache downloads.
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

public class Audio359430 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Cache file selected on the cache service as soon as it connects, before the activity's own
	 * cache file is preloaded.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Name of the preferences file returned by getPrefs, which holds PLAYLIST_MODE and
	 * REPEAT_MODE; list position and player state go to the separate getPreferences(MODE_PRIVATE)
	 * file instead.
	 */
	final static String PREFS_NAME = "com.obtato.bhs.AudioActivity";

	/**
	 * Ids for the managed dialogs: showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog
	 * whose onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO then shows the collected
	 * fields.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean defaultFlag = true;
	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the app name resource is not yet known; onCreate fills it from AppInfo, and the
	 * share paths use it for the fallback text.
	 */
	int appNameRes = -1;

	/**
	 * Remember the context-menu choice (sound type 1, 2 or 3 and the playlist index) while a
	 * permission dialog or the system settings screen is up; -1 means nothing pending, and each
	 * path that ends the request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created in onCreate; the three receivers are registered on it in onStart and removed in
	 * onStop, each field being null while unregistered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reused by showToast, so a new message replaces the text of the one on screen instead of
	 * queuing a second toast.
	 */
	private Toast toast = null;

	// These are set up in applyThemeColors().
	private int normalColor = -536870913;
	private int activeColor = -536870913;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
	 * as a bind is requested; onStart binds only when both are false and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Null until the player connection delivers the service and again after onDestroy, so each use
	 * is guarded.
	 */
	private AudioService audioService;
	private boolean ringtoneEnabled = false;
	/**
	 * With these starting values the context menu offers sharing but no ringtone, notification or
	 * alarm entries.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShare = true;
	/**
	 * Flipped on every blink tick; the time label is shown on ticks where it was true and hidden
	 * where it was false.
	 */
	private boolean blinkVisible = false;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * True when the resource arrays name sources the playlist manager must expand; it decides
	 * between loading through the service and building locally, and makes onStop save and
	 * onRestart reload the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available; cleared
	 * by whichever of onServiceConnected or refreshPlaylistAdapter plays it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private AudioCacheControl trackInfoHolder;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the menu's refresh entry, or null before the menu exists or when refresh is
	 * hidden; refreshProgress records a refresh started while it was null so onCreateOptionsMenu
	 * can show progress later; needRefreshAction keeps the refresh entry in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgress;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; saved across recreation so onCreate loads any saved
	 * playlist without an age limit instead of refreshing it.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Last text shown in the title view; saved in the instance state and compared with the
	 * no_track string by the stopped-state checks.
	 */
	private String statusText;
	/**
	 * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
	 * the info dialog is first created.
	 */
	private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured on save, reapplied in
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the info dialog; a null or empty value hides that row with its heading and
     * divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; parcelled into the saved state, and a restored non-null
     * value makes onCreate keep the saved playlist.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose metadata lookup gave a null result; isNewHtml refuses it
     * so that page is not fetched again. volatile makes a write visible to any thread that reads
     * it.
     */
    volatile String lastBadHtml;

	private int toolbarColor;
	/**
	 * Runs on each timer tick while playback is paused, making the current time blink;
	 * stopBlinking forces it visible again since the timer may stop on a hidden tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once, by
	 * whichever of onServiceConnected or refreshPlaylistAdapter first has both service and
	 * playlist, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheService cacheService;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
    private boolean cacheBound;

	// Updates the seek bar once a second while playing.
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has no position yet, so the label shows
					// 0:00 instead of a formatted time.
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reposts itself a second later only while the service is
					// playing; once playback stops the chain ends until updateSeekBar starts it
					// again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only when the service is connected, a local playlist exists and the service's playlist
	 * isSameAs it; the controls and the service receiver use it so playback of another list does
	 * not drive this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Copies the volatile field once so the null check and the comparison see the same value; null
	 * URLs and the recorded bad URL give false.
	 */
	private boolean isNewHtml(final String url) {
		final String lastBadHtml = this.lastBadHtml;
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request 50 is the return from the system write-settings screen; if it was granted the
		// saved choice continues in requestSaveAsSound, which may still ask for storage
		// permission, otherwise the choice is dropped.
		switch (requestCode) {
		case 50: // request code for WRITE_SETTINGS activity
			if (canWriteSettings()) {
				if (pendingPermissionType != -1
						&& pendingPermissionTrack != -1) {
					requestSaveAsSound(pendingPermissionType,
							pendingPermissionTrack);
				}
			} else {
				// the user did not grant the permission
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the given status line and remembers it.
	 */
	private void setTrackTitle(final String title) {
		// Remembered so it survives recreation through onSaveInstanceState and can be compared
		// with no_track when playback stops.
		statusText = title;
		// Looked up lazily; onStop and playTrack clear titleView, so the next call finds the view
		// again, and a layout without it makes the call a no-op.
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Same lazy lookup as the title; nothing happens when the layout lacks the total time view.
	 */
	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void savePlaylist() {
		// The playlist itself goes to the manager through its static setter, not through the
		// intent, so it is set before the SAVE request starts; the file name must match the one
		// used by load and expand.
		final Intent intent = new Intent(
				"com.obtato.bhs.Audio359430.PlaylistManager.action.SAVE",
				null, this, Audio359430_PlaylistManager.class);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME",
				"Audio359430_playlist.json");
		Audio359430_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
	 * sources on the latter. Callers pass one day or 0 as the maximum age.
	 */
	private void loadPlaylistService(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.obtato.bhs.Audio359430.PlaylistManager.action.LOAD",
				null, this, Audio359430_PlaylistManager.class);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME",
				"Audio359430_playlist.json");
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Registers a source-less playlist with the same file key and current modes as the manager's
	 * current one, then passes the ids of the file, title, description and type arrays and asks
	 * for the expanded result to be saved; the refresh entry shows progress until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.obtato.bhs.Audio359430.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio359430_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.fileKey = "Audio359430/playlist_827302_576382_359430";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio359430_PlaylistManager
				.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio359430_track_files);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio359430_track_titles);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio359430_track_descriptions);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio359430_track_types);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME",
				"Audio359430_playlist.json");
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * SEQUENTIAL and any other value tint the shuffle icon with activeColor; SHUFFLE keeps the
	 * current drawable and tints it with normalColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(
						normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and any other value use the plain repeat icon in activeColor; ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with normalColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(
						normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				indicator.setColorFilter(
						normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads both modes through the getters, so stored preferences decide what the indicators show.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Does nothing until the time view has been found; forcing it visible covers a timer stopped
	 * on a hidden tick.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Also resets the label to 0:00 even when the layout has no seek bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the
	 * service maps the path to its cache location and the file's existence decides. CacheSyncTask
	 * calls it from its background thread.
	 */
	private boolean cachedFileExists(final String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist and reshuffles it, then to the service playlist,
	 * which is reshuffled only when there is no local list or sameSource reports it differs from
	 * the local one; the indicator, the stored preference (commit writes synchronously) and an
	 * optional toast follow.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final AudioService svc = audioService;
		final Playlist svcPlaylist = svc != null ? svc.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !svcPlaylist.sameSource(playlist))) {
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();

		final SharedPreferences.Editor editor = prefs != null ? prefs.edit()
				: null;
		if (editor != null) {
			editor.putString("PLAYLIST_MODE",
					shuffleMode.name());
			editor.commit();
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Because the stored lookup supplies SEQUENTIAL as default, the playlist and service fallbacks
	 * run only when getPrefs returns null. valueOf throws IllegalArgumentException if the stored
	 * string names no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		final SharedPreferences prefs = getPrefs();

		// Try shared prefs first, since prefs take precedence.
		if (prefs != null) {
			final String value = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			result = Playlist.ShuffleMode.valueOf(value);
		}

		// Otherwise use the playlist.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				// If that didn't work, try the service.
				final AudioService svc = audioService;
				if (svc != null) {
					result = svc.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	/**
	 * Pushes the mode to the connected service first, then to the local playlist, then updates the
	 * indicator, stores the name and shows the optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastMessage) {
		final AudioService svc = audioService;
		if (svc != null) {
			svc.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();

		final SharedPreferences.Editor editor = prefs != null ? prefs.edit()
				: null;
		if (editor != null) {
			editor.putString("REPEAT_MODE",
					repeatMode.name());
			editor.commit();
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same order as getShuffleMode: the stored value with default OFF wins, and the playlist,
	 * service and OFF fallbacks run only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		final SharedPreferences prefs = getPrefs();

		// Try shared prefs first, since prefs take precedence.
		if (prefs != null) {
			final String value = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			result = Playlist.RepeatMode.valueOf(value);
		}

		// Otherwise use the playlist.
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				// If that didn't work, try the service.
				final AudioService svc = audioService;
				if (svc != null) {
					result = svc.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}

		return result;
	}

	/*
	 * Saves the list position and the playback state.
	 */
	private void savePlaybackState() {
		// Works on a local copy of the field; nothing is saved when the layout manager is null.
		final LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			// NO_POSITION, returned for example when no row is fully visible, is stored as 0;
			// refreshPlaylistAdapter scrolls back to this listIndex.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			final SharedPreferences.Editor editor = prefs != null ? prefs
					.edit() : null;
			if (editor != null) {
				editor.putInt("listIndex", index);

				// Player state and current track are stored only when a playlist exists; listIndex
				// is written either way.
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so no runtime check
	 * is needed there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True when there is no TelephonyManager or the phone type is not NONE; ringtone entries and
	 * requests are refused when this is false.
	 */
	private boolean isCellRadioAvailable() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh entry's action view to show progress; without a menu item
	 * refreshProgress becomes true so onCreateOptionsMenu starts the progress later and the flag
	 * survives recreation.
	 */
	private void updateRefreshItem() {
		final MenuItem refreshItem = this.refreshItem;
		if (refreshItem != null) {
			androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
		}
		refreshProgress = (refreshItem == null);
	}

	/**
	 * Collapses the progress view if the menu exists and clears the pending flag either way.
	 */
	private void hideRefreshProgress() {
		final MenuItem refreshItem = this.refreshItem;
		if (refreshItem != null) {
			androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.refreshProgress = false;
	}

	/**
	 * Example: title Song, artist Ann, no album, year 1999 and URL u give Song (Ann, 1999) u; with
	 * no title only the URL is used; a null item yields an empty status. The result is always
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem playItem) {
		String status = "";
		if (playItem != null) {
			final String title = playItem.title;
			if (title != null && title.length() > 0) {
				final String artist = playItem.artist;
				final String album = playItem.album;
				final String year = playItem.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				status = title;
				if (hasArtist || hasAlbum || hasYear) {
					status += " (";
					if (hasArtist) {
						status += artist;
						if (hasAlbum) {
							status += ", " + album;
						}

						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasAlbum) {
						status += album;
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}
					status += ")";
				}
				// The URL is appended after the title part, separated by one space.
				if (playItem.hasUrl()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += playItem.url;
				}
			} else {
				final String url = playItem.url;
				if (url != null && url.length() > 0) {
					status = playItem.url;
				}
			}
		}

		return getString(R.string.listening_to, status);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending item is stored; onCreate reads a missing key back as null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// The key must stay identical to the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The live scroll offset is read only while the dialog is showing and its view exists;
		// otherwise the last stored trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
		    final View child = trackInfoView.findViewById(R.id.scrollview);
		    if (child != null) {
		        trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh flags and the status text let onCreate and onCreateOptionsMenu rebuild the same
		// refresh and title state after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio359430_activity_title);
	}

	/**
	 * Maps sound types 1, 2 and 4 to their names; alarm is 4 here while menu groups and permission
	 * request codes use 3, which callers translate. Any other value throws.
	 */
	private String getSoundTypeName(final int type) {
		final int nameRes;
		switch (type) {
		case 1:
			nameRes = R.string.ringtone;
			break;
		case 2:
			nameRes = R.string.notification_sound;
			break;
		case 4:
			nameRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	private void setItemAsSound(final int position, final int soundType) {
		// External storage must be mounted before anything else is checked; each refusal shows a
		// long toast naming the sound type.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final Playlist list = playlist;
			if (list != null) {
				// The position is checked with isValidIndex, so an out-of-range index reaches the
				// could-not-get-item toast instead of throwing.
				final AudioItem item = list.isValidIndex(position) ? list
						.getItem(position) : null;
				if (item != null) {
					// Live streams can't become a sound, and a ringtone (type 1) is refused on
					// devices without a cell radio.
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellRadioAvailable()
							&& soundType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the type; its
					// outcome returns as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
					final Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.obtato.bhs.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"com.obtato.bhs.SetRingtoneService.AUDIO_FOLDER",
							list.folder);
					intent.putExtra(
							"com.obtato.bhs.SetRingtoneService.RINGTONE_TYPE",
							soundType);

					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		final Playlist toEdit = playlist;
		if (toEdit == null || !toEdit.isValidIndex(index)) {
			return;
		}

		final AudioItem item = toEdit.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Add option that lets the user show track info.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a cell radio, matching the check in setItemAsSound.
		if (ringtoneEnabled) {
			if (isCellRadioAvailable()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the track context menu: sound settings, sharing, track info,
	 * downloads and playback of the selected item.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// An item id of -1 carries no playlist index, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		Intent intent;

		boolean tracked = false;

		// For groups 1 to 3, if write-settings is already allowed the request goes straight to the
		// storage permission step; otherwise the user is first sent to the settings screen. Both
		// paths record the pending type and index.
		switch (groupId) {
		case 1: // ringtone selected
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSaveAsSound(1, itemId);
				} else {
					requestWriteSettings(1, itemId);
				}
			}
			break;
		case 2: // notification sound selected
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSaveAsSound(2, itemId);
				} else {
					requestWriteSettings(2, itemId);
				}
			}
			break;
		case 3: // alarm sound selected
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSaveAsSound(3, itemId);
				} else {
					requestWriteSettings(3, itemId);
				}
			}
			break;
		case 4: // share selected
			if (shareEnabled) {
				// The share text is the now-playing text of the chosen item, falling back to
				// listening_to with the app name when that text is empty.
				Intent shareIntent = null;
				final Playlist playlist = this.playlist;
				if (playlist != null) {
					final AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null) {
						String status = getNowPlayingText(playItem);
						if (status.length() == 0) {
							final String appName = AppInfo.getAppName(this,
									appNameRes);
							status = getString(R.string.listening_to, appName);
						}

						shareIntent = new Intent(
								Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(
								Intent.EXTRA_TEXT, status);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: // track info selected
			{
				final Playlist toEdit = playlist;
				if (toEdit != null) {
					final AudioItem playItem = toEdit.getItem(itemId);
					if (playItem != null) {
						playItem.type.isLive();
						pendingItem = playItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
		case 11: // download, then play
			{
				final Playlist list = playlist;
				if (list != null) {
					final AudioItem contentItem = list.getItem(itemId);
					if (contentItem != null
							&& contentItem.isDownloadable()
							&& !contentItem.type.isLive()) {
						final int requestCode = IdGenerator.next();
						final String title = contentItem.title;

						intent = new Intent("com.obtato.bhs.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);

						if (list != null) {
							intent.putExtra("com.obtato.bhs.extra.PLAYLIST_ID",
									list.id);
						}

						intent.putExtra("com.obtato.bhs.extra.PLAYLIST_MANAGER_PREFIX",
								Audio359430_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.obtato.bhs.extra.TITLE",
									title);
						}

						final Intent loadIntent = Audio359430_PlaylistManager
								.createLoadIntent(this,
										"Audio359430_playlist.json");
						intent.putExtra(
								"com.obtato.bhs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));

						final PendingIntent pendingIntent = PendingIntent
								.getService(this, requestCode, intent, 0);

						if (pendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent with AUTOPLAY true and the pending PLAY request
							// starts the service.
							if (cacheService != null) {
								cacheService.startDownload(contentItem.url,
										false, true, pendingIntent);
							} else {
								final Intent downloadIntent = new Intent(
										"com.obtato.bhs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.obtato.bhs.extra.FROM_URI",
										contentItem.url);
								downloadIntent.putExtra(
										"com.obtato.bhs.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"com.obtato.bhs.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							tracked = true;
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 12: // download
			{
				final Playlist list = playlist;
				if (list != null) {
					final AudioItem playItem = list.getItem(itemId);
					if (playItem != null && playItem.isDownloadable()
							&& !playItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(playItem.url);
						} else {
							intent = new Intent(
									"com.obtato.bhs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.obtato.bhs.extra.FROM_URI",
									playItem.url);
							intent.putExtra(
									"com.obtato.bhs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13: // cancel download
			{
				final Playlist list = playlist;
				if (list != null && cacheService != null) {
					final AudioItem playItem = list.getItem(itemId);
					if (playItem != null) {
						cacheService.cancelDownload(playItem.url);
					}
				}
			}
			break;
		case 14:
		// Both play groups call playTrack, which sets the current index even when no service is
		// connected.
		case 15: // play
			playTrack(itemId);
			tracked = true;
			break;
		case 16: // pause
			// Pause and stop apply only when the row is the current track of the playlist the
			// service is playing; autostart is turned off first.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
			break;
		case 18: // rewind to the start
			// For the current track the service seeks to 0 and the cached position is cleared; for
			// any other track only the cached position is cleared, which needs the cache service.
			// Rows are redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPosition(playlist.getItemKey(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getItemKey(itemId), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // delete downloaded file
			{
				final Playlist list = playlist;
				if (list != null) {
					final AudioItem playItem = list.getItem(itemId);
					if (playItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(playItem.url);
						} else {
							intent = new Intent(
									"com.obtato.bhs.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.obtato.bhs.extra.FROM_URI",
									playItem.url);
							startService(intent);
						}
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Only play and download-then-play actions set tracked; the analytics calls' return values
		// are discarded.
		if (tracked) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button is shown only when playing and the service is playing this playlist;
		// exactly one of the two buttons is visible.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Plays track at index, binding to the service if necessary.
	 */
	private void playTrack(final int index) {
		// The current index is set before the adapter lookup; without a service or an item at that
		// index only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			final AudioService svc = audioService;
			// The service gets this playlist before the PLAY intent, so the index in the intent
			// refers to it.
			svc.setPlaylist(playlist);
			svc.startIndex = 0;
			svc.setAutoStart(false);

			final Intent intent = new Intent(svc.getPlayAction(), null,
					this, svc.getClass());
			intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes updateSeekBar fetch the title from the service again.
			titleView = null;
			// When the bind has not completed, the same intent is used to bind and the method
			// returns; onServiceConnected then calls updateSeekBar.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/*
	 * Keeps the service's playlist state when a reloaded playlist replaces it.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		final AudioService svc = audioService;
		if (svc == null || newPlaylist == null) {
			return;
		}
		// The service's old playlist is compared with the activity's playlist field, which callers
		// have already replaced with the new one. If they don't match and the old one is not the
		// same list, the service keeps its playlist; otherwise its current index is carried over,
		// reused when it still points at the service's current item and else looked up in the new
		// list by item, then by URL.
		final Playlist oldPlaylist = svc.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.reset();
			if (!oldPlaylist.matches(playlist)) {
				if (!oldPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int currentIndex = oldPlaylist.getCurrentIndex();
				if (currentIndex == -1
						|| !AudioItem.isSameTrack(oldPlaylist.getItem(currentIndex),
								svc.getCurrentItem())) {
					// Look up the service's current item in the new playlist.
					final AudioItem currentItem = svc.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOf(currentItem.url);
						}
					} else {
						currentIndex = -1;
					}
				}
				// An index of -1 or one the new list lacks is not applied, leaving the new list's
				// own current index.
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list takes the service's player state before being installed; with no old
			// playlist it is installed unchanged.
			newPlaylist.playerState = svc.getState();
		}
		svc.setPlaylist(newPlaylist);
		svc.startIndex = 0;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// A non-empty service playlist that isSameAs the local one replaces the local instance, so
		// activity, adapter and service share one object; an empty or missing one is given the
		// local list; any other list is left alone. The pending autoplay track or the
		// autoplay-first request is then consumed.
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			updateSeekBar();

			// A service already paused resumes the time blinking right away.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				final AudioService svc = audioService;
				final Playlist servicePlaylist = svc
						.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						svc.startIndex = 0;
						svc.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					svc.setPlaylist(playlist);
					svc.startIndex = 0;
					svc.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection selects the cache file, preloads this activity's cache and starts a new
        // CacheSyncTask to match item states to disk and player.
        @Override
        public final void onServiceConnected(final ComponentName name,
                final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.preload("Audio359430_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio359430.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // trackInfoHolder is dropped with the connection.
            cacheBound = false;
            trackInfoHolder = null;
        }
    };

	private void updateSeekBar() {
		// Looked up on each call, since onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; the maximum is the
			// track duration, and the one-second updater starts only while playing.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, so programmatic setProgress calls from the updater
						// and receivers never feed back into the service.
						if (fromUser) {
							final AudioService svc = audioService;
							if (svc != null) {
								if (isPlayingCurrentPlaylist()) {
									svc.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters: the control stub is inflated before the buttons are looked up, the list
		// is set up before the playlist is built or loaded, and saved state is restored before
		// choosing how to load the playlist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio359430_activity_title);

		final ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id set in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation yields no view the stub is hidden, and the later lookups find nothing
			// and leave those controls unwired.
			final View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		// improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(
				this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean keepPlaylist;
		// keepPlaylist is true while the info dialog was showing or a lookup was pending, so the
		// saved playlist is reused rather than refreshed.
		if (savedInstanceState != null) {
			keepPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = keepPlaylist;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	keepPlaylist = true;
            }
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			keepPlaylist = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// The fromNotification extra is read but not kept.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already expanding, expandable sources are loaded through the
		// service and fixed sources are built here at once.
		if (!Audio359430_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio359430_track_types,
					R.array.Audio359430_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // remote sources are expandable
				
				// While track info is shown or being loaded, accept any saved
				// playlist instead of refreshing it.
                final long maxAgeMillis = (!showingTrackInfo && !keepPlaylist) ? 24 * 60 * 60 * 1000L
                        : 0L;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0 when the
				// dialog or a lookup has to be kept.
				loadPlaylistService(maxAgeMillis);
			} else {
				// Fixed sources are built synchronously from the four resource arrays with the
				// stored modes, and the adapter is filled right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.fileKey = "Audio359430/playlist_827302_576382_359430";
				builder = builder.withResources(this,
						R.array.Audio359430_track_files,
						R.array.Audio359430_track_titles,
						R.array.Audio359430_track_descriptions,
						R.array.Audio359430_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// During an expansion already running, the flags are recomputed only when there is no
			// saved state, which already restored them; if a load is running the refresh progress
			// is shown.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio359430_track_types,
						R.array.Audio359430_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio359430_PlaylistManager.isLoading(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);
		
		// Records the rotation current at creation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colours from the toolbar theme;
		// onToolbarSwatchReady may apply a text colour later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        // The info view is kept in trackInfoView for onPrepareDialog and scroll capture; OK and
        // cancel both clear showingTrackInfo so a recreated activity does not reopen it.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(
                		R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));                
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task, drops the pending item
                // and discards the dialog; with no task running nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;                                         
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

	private void refreshPlaylistAdapter() {
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// scrolls to the saved listIndex.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio359430));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			LinearLayoutManager layoutMgr = layoutManager;
			if (layoutMgr != null) {
				layoutMgr.scrollToPosition(index);
			}
		}
		final Playlist toPlay = playlist;
		// With a service and a playlist, the autoplay track or track 0 is played only when the
		// service is stopped or preparing, or paused on another playlist; && binds tighter than
		// ||, so a pause on this playlist is left alone.
		if (toPlay != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = toPlay.isSameAs(audioService.getPlaylist());
				if (audioService.isStoppedOrPreparing() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request the method returns here, leaving autoPlayPending
				// unchanged.
				if (!autoPlayPending) {
					return;
				}
				final boolean isSamePlaylist = toPlay.isSameAs(audioService.getPlaylist());
				if (audioService.isStoppedOrPreparing() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing; otherwise one toast is created lazily and reused.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Records the choice, then checks the storage permission: if it is missing, either a rationale
	 * dialog or the system request follows, with the sound type 1, 2 or 3 as request code so
	 * onRequestPermissionsResult knows the type.
	 */
	private void requestSaveAsSound(final int soundType, final int itemId) {
		pendingPermissionType = soundType;
		pendingPermissionTrack = itemId;

		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The request code comes from the field, which still holds the type
						// recorded at the start.
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission
							ActivityCompat
									.requestPermissions(
											Audio359430.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(message, buttonClick, cancelListener);
			} else {
				ActivityCompat
						.requestPermissions(
								Audio359430.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								soundType);
			}
		} else {
			// With the permission held the item is set at once, group 3 mapping to alarm type 4,
			// and the pending choice is cleared.
			switch (soundType) {
			case 1:
				setItemAsSound(itemId, 1);
				break;
			case 2:
				setItemAsSound(itemId, 2);
				break;
			case 3:
				setItemAsSound(itemId, 4);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener buttonClick,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by which; back or outside touch
		// goes to the cancel listener.
		final androidx.appcompat.app.AlertDialog.Builder dlgBuilder = new androidx.appcompat.app.AlertDialog.Builder(
				this);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(android.R.string.ok, buttonClick);
		dlgBuilder.setNegativeButton(android.R.string.cancel, buttonClick);
		dlgBuilder.setOnCancelListener(cancelListener);
		dlgBuilder.create().show();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// -1 means no swatch colour, so the control bar keeps its background while the text colour
		// is still applied.
		if (color != -1) {
			toolbarColor = color;

			final LinearLayout controlLayout = findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	// Derives the control colors from the toolbar theme unless a text color is given.
	private void applyThemeColors(final int textColor) {
		// A text colour of -1 takes the toolbar theme's primary text colour, and a theme id of 0
		// keeps the previous normalColor; activeColor starts equal to it and is replaced by the
		// theme's secondary text colour when the theme resolves.
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFromRes(this, toolbarTheme));
			}
		} else {
			this.normalColor = textColor;
		}

		activeColor = this.normalColor;

		final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.themeFromRes(this, toolbarTheme), this.normalColor);
		}

		// Play, pause, skip and time views use normalColor, while shuffle and repeat start with
		// activeColor until the mode indicators are updated.
		final ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.normalColor);
		}
		final TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.normalColor);
		}

		final ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.normalColor);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    // Each optional row (artist, album, year, trackInfoShoutcast, description) shows its
	    // heading, divider and text when the value is non-empty and hides all three otherwise; a
	    // missing title shows track_has_no_title.
	    if (id == DIALOG_TRACK_INFO) {
	        if (showingTrackInfo && trackInfoView != null) {
	            final TextView titleText = trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                    titleText.setText(trackInfoTitle);
	                } else {
	                    titleText.setText(getString(R.string.track_has_no_title));
	                }
	            }
	            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (artistHeading != null) {
	                    artistHeading.setVisibility(View.VISIBLE);
	                }
	                if (artistLine != null) {
	                    artistLine.setVisibility(View.VISIBLE);
	                }
	                if (artistText != null) {
	                    artistText.setText(trackInfoArtist);
	                    artistText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (artistHeading != null) {
	                    artistHeading.setVisibility(View.GONE);
	                }
	                if (artistLine != null) {
	                    artistLine.setVisibility(View.GONE);
	                }
	                if (artistText != null) {
	                    artistText.setVisibility(View.GONE);
	                }
	            }
	            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
	            } else {
	                if (albumHeading != null) {
	                    albumHeading.setVisibility(View.GONE);
	                }
	                if (albumLine != null) {
	                    albumLine.setVisibility(View.GONE);
	                }
	                if (albumText != null) {
	                    albumText.setVisibility(View.GONE);
	                }
	            }
	            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
	            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its content,
                            // when the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

	        }
	    } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start loading the track info for the pending item.
            final AudioItem item = pendingItem;
            // Live items get a MetadataLoadTask for their URL unless it is the recorded bad URL,
            // which shows an empty result at once; assets get an AssetInfoTask; all other items
            // get a CacheInfoTask on the URL.
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        final MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(final AudioResult result) {
                                showTrackInfo(item, result);
                            }
                        });
                        currentTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }
                pendingItem = item;

                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        // Every non-live result is handed to a new Audio359430_TrackInfoListener
                        // for the item.
                        new Audio359430_TrackInfoListener(Audio359430.this, item).onTrackInfo(result);
                    }
                };
                if (item.isAsset()) {
                    // For assets, inspect the file.
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        final String url = item.url;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Assets open relative to the playlist folder: folder audio and URL a.mp3
                        // give audio/a.mp3; a null or empty folder uses the URL alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        currentTask = null;                                     
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final CacheInfoTask task = new CacheInfoTask(listener);
                currentTask = task;
                task.execute(new String[] { item.url });
            } else {
                // With no pending item, for example after cancelling, the progress dialog is
                // removed once the current call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
	}

	private void fillTrackInfo(final AudioItem item, final AudioResult result) {
        String status;
        // Only the exact AudioResult.empty() instance counts as empty, since the comparison is by
        // identity.
        if (result != null && result != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getStreamName().length() > 0) {
                // With a stream name the title becomes the item title, two line separators, then
                // the name.
                trackInfoTitle = item.title + newline + newline
                        + result.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }
            // The status lists online or offline, current and total listeners, peak, maximum and
            // bitrate, one per line, and goes into the trackInfoShoutcast row; artist, album and
            // year are always cleared.
            status = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            status += newline
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.totalListeners);
            status += newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners);
            status += newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners);
            status += newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final AudioResult result) {
        // Safe to call from task callbacks: the task state is cleared at once and the dialog work
        // runs later on the handler's thread, in this order: remove progress, fill fields, reset
        // scroll, show info.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio359430.this.showDialog(DIALOG_TRACK_INFO);
                    // A failed lookup (null result) records the URL, so its page is not fetched again.
                    if (result == null && isNewHtml(item.url)) lastBadHtml = item.url;
                }
            });
        }
	}    
	
	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are stored every time the activity leaves the
		// foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share always shows as an action with its icon; the refresh entry is kept only when
		// needRefreshAction, and progress starts now if a refresh began before the menu existed.
		if (showShare) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The shuffle submenu checks off for SEQUENTIAL and on for any other mode; the repeat
		// submenu checks off unless the mode is ONE_TRACK or ALL_TRACKS.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final MenuItem itemToCheck = subMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem itemToCheck = subMenu.findItem(id);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final AudioService svc = audioService;
		final Playlist.RepeatMode repeatMode;
		final Playlist.ShuffleMode shuffleMode;
		Intent intent = null;
		// Cases that leave handled false, such as the shuffle entries, fall through to the base
		// class and return its result.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.share: {
			String shareBody = "";
			// A connected service's track title (unless it is the no_track text) plus its current
			// item's URL is preferred; otherwise the local current item's now-playing text; an
			// empty result falls back to the app name.
			if (svc != null && svc.hasTrack()) {
				final String status = svc.getTrackTitle();
				if (status != null && status.length() > 0
						&& !status.equals(getString(R.string.no_track))) {
					shareBody = getString(R.string.listening_to, status);
				}

				final AudioItem playItem = svc.getCurrentItem();
				if (playItem != null && playItem.hasUrl()) {
					if (shareBody.length() > 0) {
						shareBody += " ";
					}
					shareBody += playItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareBody = getNowPlayingText(playlist.getCurrentItem());
			}

			final String text = shareBody.length() == 0 ? getString(
					R.string.listening_to, AppInfo.getAppName(this, appNameRes))
					: shareBody;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.refresh:
			// The list position is stored first so it survives the adapter refresh after
			// expansion.
			savePlaybackState();
			expandPlaylist();
			handled = true;

			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			handled = true;
			if (svc != null) {
				intent = new Intent(svc.getStopAction(), null,
						this, svc.getClass());
				startService(intent);
			}
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info lookup so its callback does not try to show a dialog for a
		// destroyed activity, then drops the pending item and the service reference.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: EXPANDED status expands again and SAVED reloads with a
		// one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();

			final PlaylistStatus status = Audio359430_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
				loadPlaylistService(maxAgeMillisecs);
			}
		}
	}

	/**
	 * Always returns audio_event.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The player bind is requested only when neither bound nor already requested; the cache
		// service is bound on every start.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			final Intent bindIntent = new Intent(
					"com.obtato.bhs.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null, and onStop nulls them, so each
		// is registered once per start.
		if (audioServiceReceiver == null) {

			final IntentFilter filter =
				new IntentFilter("com.obtato.bhs.broadcast.STATE_CHANGED");
			filter.addAction("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obtato.bhs.broadcast.POSITION_CHANGED");
			filter.addAction("com.obtato.bhs.broadcast.TRACK_CHANGED");
			filter.addAction("com.obtato.bhs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.obtato.bhs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obtato.bhs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Picks up the state of a service that is already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved unless the manager is already saving.
		if (playlistExpandable) {
			boolean isSaving = Audio359430_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylist();
			}
		}
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// serviceStarted covers a bind requested but not yet connected, so it is released too.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Cleared so the next start looks the views up again; the refresh progress is hidden since
        // the results may arrive while stopped.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause clears it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			Intent intent = null;
			// Play gives the service this playlist and plays its current index, or 0 without a
			// playlist; pause and stop go straight to the service.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.obtato.bhs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView recyclerView = this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView recyclerView = this.recyclerView;
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, each change shown in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// LOADED and EXPANDED adopt the manager's current playlist with the stored modes and
			// sync it with the service; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING
			// hides the refresh progress.
			final String action = intent.getAction();

			final boolean loaded = ("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action));
			if (loaded) {
				// isSame is computed before the field is replaced, while playlist still refers to
				// the old list; true when the service has no playlist or plays the old one.
				final AudioService sharedSvc = audioService;
				final boolean isSame = sharedSvc != null
						&& (sharedSvc.getPlaylist() == null
								|| sharedSvc.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist playlist = Audio359430_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Audio359430.this.playlist = playlist;
					Audio359430.this.playlist.repeatMode = repeatMode;
					Audio359430.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio359430.this.playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// The loaded list is saved again through the manager.
					savePlaylist();

					if (isSame) {
                        // When the service was on the old list or had none, it is switched to the
                        // new one even if syncServicePlaylist left it alone.
                        audioService.setPlaylist(Audio359430.this.playlist);
                        audioService.startIndex = 0;
					}
					updateSeekBar();
					
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
			    final AudioService sharedSvc = audioService;
	            final boolean isSame = sharedSvc != null
	            		&& (sharedSvc.getPlaylist() == null
	            				|| sharedSvc.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio359430_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Audio359430.this.playlist = playlist;

                    Audio359430.this.playlist.repeatMode = repeatMode;
                    Audio359430.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio359430.this.playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (isSame) {
                        audioService.setPlaylist(Audio359430.this.playlist);
                        audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// The condition is true only for ERROR. valueOf throws on a status string that names
			// no PlaylistStatus constant.
			if (!"com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.obtato.bhs.Audio359430.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				final String statusString = intent
						.getStringExtra("com.obtato.bhs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Tells a successful RINGTONE_SET apart from ERROR; neither branch changes the screen.
			final boolean saved = ("com.obtato.bhs.SetRingtoneService.RINGTONE_SET"
					.equals(action));
			if (saved) {
			} else if ("com.obtato.bhs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			boolean samePlaylist = isPlayingCurrentPlaylist();
			if (!samePlaylist) {
				return;
			}

			if ("com.obtato.bhs.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateName = intent
						.getStringExtra("com.obtato.bhs.extra.STATE");

				intent.getIntExtra("com.obtato.bhs.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no PlayerState.
				final AudioService.PlayerState toState = AudioService.PlayerState
						.valueOf(playbackStateName);
				switch (toState) {
				// Preparing shows the new title, shows pause and resets the time; Stopped resets
				// the bar and clears the title unless it already shows no_track; Playing restarts
				// the seek updater; Paused starts blinking.
				case Preparing:
					final AudioService svc = audioService;
					if (svc != null) {
						setTrackTitle(svc.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so they reflect the new state.
				final RecyclerView recyclerView = Audio359430.this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obtato.bhs.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.obtato.bhs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.obtato.bhs.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.obtato.bhs.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Make sure the title won't display while stopped.
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.obtato.bhs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obtato.bhs.broadcast.ERROR".equals(action)) {
				final String message = intent
						.getStringExtra("com.obtato.bhs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files
	// on disk and with what the player is doing.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's playlist
		 * and services from the background thread.
		 */
		Audio359430 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			// Nothing happens without a playlist or a bound cache service; the loop stops early
			// once the task is cancelled.
			if (playlist != null && activity.cacheService != null) {
				final boolean useDownloads = CachePrefs.isCacheEnabled();
				final boolean enqueueDownloads = CachePrefs
						.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					final boolean sameAs = activity.playlist.isSameAs(activity.audioService
							.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands for the
					// current item, and the sameAs checks below keep it from matching.
					final AudioItem currentItem = sameAs ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag is cleared unless caching is enabled and the
								// file exists; a DOWNLOADED state without the flag becomes
								// downloaded when the file exists and NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(useDownloads && activity.cachedFileExists(cacheItem.path))) {
										activity.cacheService.setDownloaded(
												uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (useDownloads && activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setDownloaded(
												uri, true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading when auto-download is enabled and
								// they are downloadable and not live; PLAYING or STREAMING marks
								// left on any item but the current one become STOPPED.
								if (enqueueDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLive()) {
										activity.cacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!sameAs || !isCurrentItem)) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item of this playlist gets STREAMING or PLAYING while
							// playing, PAUSED while paused, and is left unchanged in any other
							// state.
							if (sameAs && isCurrentItem) {
								final CacheItem.CacheState newState;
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
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player connection only the download flags and DOWNLOADED states
					// are reconciled with the files on disk.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								if (cacheItem.downloaded) {
									if (useDownloads && activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useDownloads && activity.cachedFileExists(cacheItem.path)) {
										activity.cacheService.setDownloaded(uri,
												true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Rows are redrawn only when an item changed and the task was not cancelled.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared checker with the material key.
		return parentChecker.check(
				this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Request codes 1, 2 and 3 come from requestSaveAsSound; 3 maps to alarm type 4. The
		// pending choice is cleared after every result, including codes passed to the base class.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionTrack, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionTrack, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionTrack, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettings(final int soundType, final int itemId) {
		// Records the choice and asks for confirmation; OK opens the system write-settings screen
		// for this package with request 50, answered in onActivityResult, while cancel or back
		// clear the choice.
		pendingPermissionType = soundType;
		pendingPermissionTrack = itemId;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Let the user grant the write settings permission.
					final Intent launchIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					launchIntent.setData(Uri.parse("package:com.obtato.bhs"));
					startActivityForResult(launchIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(message, buttonClick, cancelListener);
	}
}
