/*
 * Drives six audio screens as a user would, with Host doing the device's part under Robolectric.
 * Host builds one AudioService and one AudioCacheService and registers them for binding, runs
 * AsyncTasks on the calling thread and gives media a fixed length. Its settle alternates draining
 * the main looper with running the next service the screen started, so every user action in the
 * helpers is followed by settle before anything is asserted. The helpers force a tall RecyclerView
 * layout to reach any row, map rows to AudioItems through PlaylistAdapter, and pick options and
 * context-menu entries by id or group. setUp opens the screen and tearDown destroys it before the
 * Host's services.
 */
package com.obtato.bhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen does, driven as a person does: rows, controls, menus, dialogs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * 65000 ms, which the screens show as 1:05.
     */
    static final int DURATION = 65000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio359362"}, {"Audio359364"}, {"Audio359365"}, {"Audio359368"}, {"Audio359418"}, {"Audio359430"}});
    }

    /**
     * The device's part: binds AudioService and AudioCacheService for the screens, decodes every source
     * as a track of DURATION ms, runs AsyncTasks in place and runs started services as the system would.
     */
    static class Host {
        final Application app;
        final AudioService audio;
        /**
         * Not final, because bindCache replaces it when a test starts a new cache service.
         */
        AudioCacheService cache;
        /**
         * Every intent settle ran, binds excluded, in order; sent filters this list.
         */
        final List<Intent> started = new ArrayList<>();
        /**
         * Service instances by class. A service other than an IntentService is created once and
         * reused for later starts, and close destroys each entry.
         */
        final Map<Class<?>, Service> running = new HashMap<>();

        Host(Application app) {
            this.app = app;
            // AsyncTask work runs on the thread that executes it, so its result is posted before
            // settle idles the looper.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Every source reports a duration of DURATION and a preparation delay of 0.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            audio = Robolectric.buildService(AudioService.class).create().get();
            running.put(AudioService.class, audio);
            // bindService for the AudioService component returns this instance's binder, so the
            // screen and the test share one service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.onBind(null));
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            bindCache();
        }

        /** A new cache service, the one the screens bind from now on. */
        void bindCache() {
            cache = Robolectric.buildService(AudioCacheService.class).create().get();
            running.put(AudioCacheService.class, cache);
            // Registered for this exact intent, so a bindService with new Intent(app,
            // AudioCacheService.class) yields the new binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        }

        /** Runs posted work and started services until nothing is left. */
        void settle() throws Exception {
            // At most 100 rounds, so services that keep starting one another cannot loop forever.
            // Each round idles the looper and then runs one started intent.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent == null) {
                    return;
                }
                // filterEquals ignores extras, so any intent that matches this bare component
                // intent is skipped.
                if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                    continue; // the screens' bind, not a start
                }
                started.add(intent);
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each IntentService intent gets a fresh instance: onHandleIntent, which is
                // protected, is called through reflection, and then the service is destroyed.
                // Other services keep one instance and receive onStartCommand.
                if (IntentService.class.isAssignableFrom(cls)) {
                    ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service.get(), intent);
                    service.destroy();
                } else {
                    if (!running.containsKey(cls)) {
                        running.put(cls, Robolectric.buildService(cls, intent).create().get());
                    }
                    running.get(cls).onStartCommand(intent, 0, 0);
                }
            }
        }

        /** Runs posted work until the condition holds (work of background threads arrives). */
        void await(BooleanSupplier condition) throws Exception {
            // Up to 500 rounds of 20 ms, about ten seconds. The final assertTrue fails the test if
            // the condition never held.
            for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
                Thread.sleep(20);
                settle();
            }
            assertTrue(condition.getAsBoolean());
        }

        /** Stops the services; their receivers would otherwise outlive the test. */
        void close() {
            for (Service service : running.values()) {
                service.onDestroy();
            }
        }

        /** The started intents with this action or class name, in order. */
        List<Intent> sent(String actionOrClass) {
            List<Intent> list = new ArrayList<>();
            for (Intent i : started) {
                // String.valueOf turns a null action into "null", so such intents match only by
                // class name. endsWith lets callers pass a tail such as SetRingtoneService or
                // Audio359362.PlaylistManager.action.EXPAND.
                if (String.valueOf(i.getAction()).endsWith(actionOrClass) || i.getComponent().getClassName().endsWith(actionOrClass)) {
                    list.add(i);
                }
            }
            return list;
        }
    }

    private final String name;
    private Application app;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        open();
    }

    @After
    public void tearDown() {
        // The screen is taken down before the Host destroys the services it is bound to.
        controller.pause().stop().destroy();
        host.close();
    }

    // ---- jobs ----

    @Test
    public void opensWithItsRows() {
        // Each title must appear as a row exactly when its entry is not a FEED. The row count must
        // equal the service's playlist size and be at least the number of entries.
        List<String> rows = rowTitles();
        String[] titles = array("track_titles");
        String[] types = array("track_types");
        for (int i = 0; i < titles.length; i++) {
            // A feed's row is replaced by the rows of its episodes.
            assertEquals(titles[i], !"FEED".equals(types[i]), rows.contains(titles[i]));
        }
        assertEquals(host.audio.getPlaylist().size(), rows.size());
        assertTrue(rows.size() >= titles.length);
        assertEquals(screen.getString(res("string", "activity_title")), screen.getTitle().toString());
    }

    @Test
    public void playPauseStopFollowTheService() throws Exception {
        // The first downloadable, non-live row; clicking it starts playback through the bound
        // AudioService.
        int row = row("file");
        clickRow(row);
        assertEquals(rowTitle(row), text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The seek bar max and the total time both come from DURATION: 65000 ms gives 1:05.
        assertEquals(DURATION, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("1:05", text(R.id.time_total));
        // Advancing the main looper by 3 seconds runs the screen's timed updates, so the current
        // time reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        host.settle();
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());

        // Stop is an options-menu entry. It must reset the title, the time and the play button.
        option(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNext() throws Exception {
        // Rows 0 and 1 are checked both by the title shown and by each row's activated state.
        clickRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertTrue(current(1));
        click(R.id.prev);
        assertEquals(rowTitle(0), text(R.id.track_title));
        assertTrue(current(0));
        assertFalse(current(1));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenus() throws Exception {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // Repeat steps from off to one track, then to all tracks, and a toast announces each step.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The options-menu entries set the modes directly. The pref helper reads them from the one
        // preferences file that all screens use.
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        // A new instance of the screen must restore both modes into the checked menu items and the
        // repeat icon.
        controller.pause().stop().destroy();
        open();
        // Rebuilds the toolbar menu and runs the posted work, so the checked states are read
        // fresh.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        repeat = (ImageView) view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekByDragging() throws Exception {
        clickRow(row("file"));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Touches at a quarter, a half and three quarters of the track width inside the padding,
        // at mid-height. The release at 3/4 sets the position.
        float y = bar.getHeight() / 2f;
        float left = bar.getPaddingLeft();
        float width = bar.getWidth() - left - bar.getPaddingRight();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + width / 4, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + width / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, left + width * 3 / 4, y, 0));
        host.settle();
        int position = host.audio.getPosition();
        // Expects 48750 ms (65000 * 3 / 4), give or take 3250 ms (a twentieth), to allow for the
        // thumb and rounding.
        assertEquals(DURATION * 3 / 4, position, DURATION / 20);
        assertEquals(bar.getProgress(), position);
        assertEquals(TimeFormat.format(position), text(R.id.time_current));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Maps every file descriptor to the key asset, so the metadata added below applies to
        // whichever asset row is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        int row = row("asset");
        View info = trackInfo(row);
        assertEquals(rowTitle(row), infoText(info, R.id.title_text));
        assertEquals("The Artist", infoText(info, R.id.artist_text));
        assertEquals("The Album", infoText(info, R.id.album_text));
        assertEquals("1999", infoText(info, R.id.year_text));
        assertEquals(item(row).description, infoText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetIsRestoredWhileThePlaylistIsStillExpanding() throws Exception {
        // From here AsyncTasks are dropped without running, so the info lookup started from the
        // context menu never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup has not answered yet
        contextItem(row("asset"), 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // What the platform saves for the open dialog 3 (Robolectric's showDialog keeps no managed dialogs).
        Bundle dialog = new Bundle();
        dialog.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", dialog);
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The recreated screen finds its manager's STATUS set to EXPANDING, and the dialog it
        // restores must be a showing ProgressDialog.
        app.getSharedPreferences("com.obtato.bhs." + name + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        // setup(state) hands the saved bundle to onCreate, onRestoreInstanceState and
        // onPostCreate.
        controller = Robolectric.buildActivity(screen.getClass()).setup(state);
        screen = controller.get();
        android.app.Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof android.app.ProgressDialog && restored.isShowing());
    }

    @Test
    public void trackInfoOfAFile() throws Exception {
        int row = row("file");
        // A remote file's metadata is looked up by its URL, so it is keyed by the item's url.
        ShadowMediaMetadataRetriever.addMetadata(item(row).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        View info = trackInfo(row);
        assertEquals(rowTitle(row), infoText(info, R.id.title_text));
        assertEquals("Remote Artist", infoText(info, R.id.artist_text));
        assertEquals(item(row).description, infoText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWithoutItsStatusPage() throws Exception {
        int row = row("stream");
        View info = trackInfo(row);
        // null means the dialog closed at once, so no info view is open.
        if (info == null) {
            // Audio359418 says so in a toast, closes the progress dialog and opens no info dialog.
            assertEquals(screen.getString(R.string.metadata_error), ShadowToast.getTextOfLatestToast());
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            assertFalse(state.containsKey("GettingTrackInfo")); // no lookup left to restore
            return;
        }
        assertEquals(rowTitle(row), infoText(info, R.id.title_text));
        assertEquals(item(row).description, infoText(info, R.id.description_text));
        // A stream without a status page shows neither the status text nor an artist.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareFromTheOptionsMenuAndTheRowMenu() throws Exception {
        int row = row("file");
        clickRow(row);
        option(R.id.share);
        // The share text is listening_to filled with the title, then a space and the url.
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(screen.getString(R.string.listening_to, rowTitle(row)) + " " + item(row).url, text);

        // Group 4 of the row's context menu sends a share intent that contains the row's title.
        contextItem(0, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitle(0)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        // Every screen ships with these three entries switched off; the test switches them on.
        for (Field f : screen.getClass().getDeclaredFields()) {
            // Matches boolean fields whose names start with one of the three words and end in
            // Enabled or Allowed.
            if (f.getType() == boolean.class && f.getName().matches("(ringtone|notification|alarm)\\w*(Enabled|Allowed)")) {
                f.setAccessible(true);
                f.setBoolean(screen, true);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStandIn.class, MediaStore.AUTHORITY);
        // Write-settings access starts denied, so the first pick asks for it. The dialog's
        // positive button opens the MANAGE_WRITE_SETTINGS screen, and once the result comes back
        // with access allowed, the screen asks for WRITE_EXTERNAL_STORAGE.
        writeSettings(AppOpsManager.MODE_ERRORED);
        int row = row("asset");
        contextItem(row, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with a granted result. Groups 2 and 3 then need no further steps, and
        // three SetRingtoneService starts are expected in all.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        contextItem(row, 2);
        contextItem(row, 3);
        assertEquals(3, host.sent("SetRingtoneService").size());
        // Polls until the ringtone, notification and alarm defaults are all set.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void refreshExpandsSavesAndLoadsOnTheNextStart() throws Exception {
        if (!expandable()) {
            // Without a feed to expand the screen offers no refresh.
            assertNull(menu().findItem(R.id.refresh));
            return;
        }
        Object before = item(0);
        // The screen wrote this file when it opened; delete returning true proves it was there.
        File saved = new File(app.getFilesDir(), name + "_playlist.json");
        assertTrue(saved.delete());
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once settle has delivered the result.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // After refresh, the adapter's first item is a new object, and it is the same object the
        // service plays.
        assertNotSame(before, item(0));
        assertSame(item(0), host.audio.getPlaylist().getItem(0)); // the service plays the expanded list
        // started still holds the intents since setUp, so the count includes the expand made at
        // opening as well as the refresh.
        assertEquals(2, host.sent(name + ".PlaylistManager.action.EXPAND").size());
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        // Cleared so the counts see only the reopened screen, which must load the saved file
        // instead of expanding again.
        host.started.clear();
        open();
        assertEquals(1, host.sent(name + ".PlaylistManager.action.LOAD").size());
        assertEquals(0, host.sent(name + ".PlaylistManager.action.EXPAND").size());
        assertEquals(host.audio.getPlaylist().size(), rowTitles().size());
    }

    @Test
    public void cacheGroupsReachTheAudioCacheService() throws Exception {
        int row = row("file");
        String url = item(row).url;
        // Fixed port 8765, the port of the resource arrays' localhost URLs. Every path answers
        // four audio/mpeg bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        try {
            // The cache groups are called directly: as the assertions after each call show, 12
            // downloads the item, 19 deletes the copy and 11 plays it.
            cacheItem(row, 12);
            host.await(() -> host.cache.isCached(url));
            File file = new File(host.cache.getCachePath(url));
            assertEquals(4, file.length());

            // The cache service stops and its process goes: a new one reads audio_cache.dat back.
            host.running.remove(AudioCacheService.class).onDestroy();
            host.settle();
            assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
            // The entry is reset, so the new service has to read audio_cache.dat from disk.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            host.bindCache();
            controller.pause().stop().destroy();
            open();
            host.await(() -> host.cache.isCached(url));
            assertEquals(file.getPath(), host.cache.getCachePath(url));
            assertTrue(file.exists());

            cacheItem(row, 19);
            // After group 19 the copy is gone and the url is no longer cached.
            host.await(() -> !file.exists());
            assertFalse(host.cache.isCached(url));
            cacheItem(row, 11);
            host.await(() -> host.audio.isPlaying());
            assertEquals(url, host.audio.getCurrentItem().url);
            // The downloaded copy plays, not the URL.
            assertFalse(host.audio.isStreaming());
            assertTrue(current(row));

            // Back from the background, the screen's cache sync finds the copy gone and the row playing.
            assertTrue(new File(host.cache.getCachePath(url)).delete());
            // The copy is deleted behind the service's back. Coming back to the foreground, the
            // row must still be PLAYING but no longer cached.
            controller.pause().stop().restart().resume();
            host.settle();
            assertFalse(host.cache.isCached(url));
            assertEquals(CacheItem.CacheState.PLAYING, host.cache.getItem(url).state);
        } finally {
            server.stop(0);
        }
    }

    // ---- helpers ----

    private void open() throws Exception {
        // Screen names are simple class names in com.obtato.bhs. setup runs create through resume
        // and visible, and settle then runs what the screen started.
        Class<? extends Activity> cls = Class.forName("com.obtato.bhs." + name).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        host.settle();
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private boolean expandable() {
        return Arrays.asList(array("track_types")).contains("FEED");
    }

    /** The screen's own resource NN_suffix, e.g. its track_titles array. */
    private int res(String type, String suffix) {
        // getIdentifier returns 0 for an unknown name; here it looks up names such as
        // Audio359362_track_titles of type array.
        return screen.getResources().getIdentifier(name + "_" + suffix, type, screen.getPackageName());
    }

    private String[] array(String suffix) {
        return screen.getResources().getStringArray(res("array", suffix));
    }

    private String pref(String key) {
        // The modes live in one preferences file shared by all screens, not in one file per
        // screen.
        return screen.getSharedPreferences("com.obtato.bhs.AudioActivity", 0).getString(key, null);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.settle();
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // A fixed 1080 by 20000 layout gives a view holder to every row that fits in that height,
        // so off-screen rows can still be found.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        return recycler;
    }

    private View rowView(int row) {
        // A row without a bound holder makes this throw.
        return recycler().findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowTitle(int row) {
        return ((TextView) rowView(row).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean current(int row) {
        // The current row is marked by its activated state.
        return rowView(row).isActivated();
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(rowTitle(i));
        }
        return titles;
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
    }

    /** First row that is a bundled asset, a remote file or a live stream. */
    private int row(String kind) {
        // There is no end condition, so every screen must have a row of each kind a test asks for.
        for (int i = 0; ; i++) {
            AudioItem item = item(i);
            // asset means isAsset; stream means a live track type; file means downloadable and not
            // live.
            if (kind.equals("asset") ? item.isAsset() : kind.equals("stream") ? item.type.isLive()
                    : item.isDownloadable() && !item.type.isLive()) {
                return i;
            }
        }
    }

    private void clickRow(int row) throws Exception {
        rowView(row).performClick();
        host.settle();
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.action_bar)).getMenu();
    }

    private void option(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Long-presses the row and picks the entry of this group from the context menu it opens. */
    private void contextItem(int row, int group) throws Exception {
        assertTrue(rowView(row).performLongClick());
        // The long press shows the context menu as an AlertDialog whose list items are the
        // MenuItems, and the entry is picked by group id rather than by position.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(list).performItemClick(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    /** Cache groups 11 to 19 are handled by every screen but offered by none: picked as the menu would. */
    private void cacheItem(int row, int group) throws Exception {
        // The row is passed as the menu item's id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** Opens the track info of the row from its context menu and returns the dialog's view. */
    private View trackInfo(int row) throws Exception {
        contextItem(row, 6);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that closed at once, as when a stream's lookup fails, gives null.
        return dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
    }

    private static String infoText(View info, int id) {
        TextView text = (TextView) info.findViewById(id);
        // A hidden field reads as null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }
}
