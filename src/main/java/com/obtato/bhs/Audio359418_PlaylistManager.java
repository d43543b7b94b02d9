/*
 * Runs playlist requests as a queued background service: load a playlist file, expand the current
 * playlist from string-array resources, and save it back to a file. Load, expand and save intents
 * run one at a time on the worker thread in onHandleIntent, while a cancel intent is handled at
 * once on the main thread in onStartCommand. Each step writes a PlaylistStatus both to a volatile
 * field and to SharedPreferences, so the static query methods can read the last status from any
 * context. A static currentPlaylist links the steps: a load or setCurrentPlaylist must supply it
 * before an expand or save can succeed. Each step reports its outcome as a local broadcast.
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
 * <p> Audio359418_PlaylistManager.
 * <p> Encapsulates most disk I/O management for playlists,
 * including optional BHS-specific data expansion. </p>
 */
public class Audio359418_PlaylistManager extends IntentService {

  /**
   * Broadcast actions are built on C_BROADCAST_PREFIX, which begins with this string, so
   * getActionPrefix covers both the start actions and the broadcast actions.
   */
  private static final String  C_ACTION_PREFIX      = "com.obtato.bhs.Audio359418.PlaylistManager.";
  /**
   * Used for extras in both directions, so C_EXTRA_FILENAME names the same key in start intents
   * and in broadcasts.
   */
  private static final String  C_EXTRA_PREFIX       = "com.obtato.bhs.PlaylistManager.extra.";

  static final String  INTENT_ACT_LOAD= C_ACTION_PREFIX + "action.LOAD";
  static final String  INTENT_ACT_EXPAND= C_ACTION_PREFIX + "action.EXPAND";
  static final String  INTENT_ACT_SAVE= C_ACTION_PREFIX + "action.SAVE";
  static final String  INTENT_ACT_CANCEL= C_ACTION_PREFIX + "action.CANCEL";
  
  //constants for passing data in startService() Intents:
  
  private static final String C_EXTRA_MAX_AGE_MILLISECS = C_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Read by load and save, and by expand as the target file when saving after expanding.
   */
  static final String C_EXTRA_FILENAME = C_EXTRA_PREFIX + "FILENAME";
  /**
   * The four resource-id extras default to 0 when absent; they go straight to
   * Resources.getStringArray, so each must name a string-array resource.
   */
  private static final String C_EXTRA_FILES_RES_ID = C_EXTRA_PREFIX + "FILES_RES_ID";
  private static final String C_EXTRA_TITLES_RES_ID = C_EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String C_EXTRA_DESCRIPTIONS_RES_ID = C_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String C_EXTRA_TRACK_TYPES_RES_ID = C_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Honoured only when the filename extra is not the empty string.
   */
  private static final String C_EXTRA_SAVE_AFTER_EXPANDING = C_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  //constants for passing data in broadcast Intents:
  
  private static final String  C_BROADCAST_PREFIX = "com.obtato.bhs.Audio359418.PlaylistManager.broadcast.";
  /**
   * Carries the filename and the loaded playlist's id.
   */
  static final String  INTENT_ACT_PLAYLIST_LOADED = C_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  /**
   * Sent when a load returns no playlist without being cancelled, for example when the file is
   * stale or not found; it carries the status name.
   */
  private static final String  INTENT_ACT_PLAYLIST_NOT_LOADED = C_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String  INTENT_ACT_PLAYLIST_EXPANDED = C_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String  INTENT_ACT_PLAYLIST_SAVED = C_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  /**
   * Carries the status name, plus a filename and a playlist id when known.
   */
  private static final String  INTENT_ACT_ERROR = C_BROADCAST_PREFIX + "ERROR";

  static final String C_EXTRA_PLAYLIST_ID = C_EXTRA_PREFIX + "PLAYLIST_ID";
  static final String C_EXTRA_STATUS = C_EXTRA_PREFIX + "STATUS";

  //constants for reading and writing to SharedPreferences:
  
  private static final String C_PREFS_NAME = "com.obtato.bhs.Audio359418.PlaylistManager";
  /**
   * The value is the enum constant's name; getStatus turns it back with valueOf.
   */
  private static final String C_KEY_STATUS = "STATUS";

  /**
   * Static so that it outlives a single intent and service instance and can be read through
   * getCurrentPlaylist; load and expand replace it, and save reads it.
   */
  private static Playlist  currentPlaylist;

  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared here; a new service instance starts with it
   * false.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on each load and save, and reached from the main thread so that cancel can set its
   * state directly.
   */
  private volatile Playlist.PlaylistLoader fileHandler;
  /**
   * Created anew for each expand that reaches the resources.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Builds an Intent that loads the given playlist file; a max age of 0
   * disables the staleness check.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(INTENT_ACT_LOAD, null, context, Audio359418_PlaylistManager.class);
    intent.putExtra(C_EXTRA_FILENAME, filename);
    intent.putExtra(C_EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the status field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(INTENT_ACT_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(C_EXTRA_STATUS, status.name());
    if(filename != null)
      broadcastIntent.putExtra(C_EXTRA_FILENAME, filename);
    if(playlistId != null)
      broadcastIntent.putExtra(C_EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns the built playlist only on a fresh, successful load; otherwise it returns null with
   * the status set to ERROR_LOADING, STALE, NOT_FOUND or, on cancel, left as it was.
   */
  private Playlist loadPlaylist(String filename, long percistentPlaylistMaxAgeMillisecs) {
      
    fileHandler = new Playlist.PlaylistLoader();
    PlaylistStatus error = null;
    if(fileHandler == null) return null;
    
    try {

      // The time is taken before the load, so the time spent reading the file does not add to the
      // playlist's age.
      long nowBeforeLoad = System.currentTimeMillis();

      fileHandler.load(Audio359418_PlaylistManager.this, filename);
      
      // A cancelled or failed load returns null; only a failed one sets the status (ERROR_LOADING),
      // and the caller's cancel check decides what is broadcast.
      if(fileHandler.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      if(fileHandler.isCancelled() || fileHandler.hasFailed()) return null;

      long savedAtMillisecs = fileHandler.timestamp;
      // With the default max age of 86400000 and a file saved 90000000 ms ago, the age is over the
      // limit and the result is STALE. A negative age, from a timestamp ahead of the clock, is
      // also stale, and a max age of 0 or less skips the check.
      long ageMillisecs = nowBeforeLoad - savedAtMillisecs;
      if( percistentPlaylistMaxAgeMillisecs > 0 &&
          (ageMillisecs < 0 || ageMillisecs > percistentPlaylistMaxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      // The playlist is built only after the age check has passed.
      Playlist loaded = fileHandler.build(Audio359418_PlaylistManager.this);
      
      setStatus(PlaylistStatus.FRESH);
      
      //playlist leaves this thread here!
      
      AudioService.onPlaylistLoaded(loaded);

      return loaded;

    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to give
      // NOT_FOUND rather than ERROR_LOADING.
      error = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      error = PlaylistStatus.ERROR_LOADING;
      e.printStackTrace();
    }

    setStatus(error);
    return null;
  }

  /**
   * Reads the persisted status, so it works while the service is not running and returns UNKNOWN
   * when nothing has been stored; a stored string that is not an enum name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(C_PREFS_NAME, MODE_PRIVATE);
    if (settings != null && settings.contains(C_KEY_STATUS)) {
      //note: value is stored as a String
      String statusString = settings.getString(C_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * @return The common prefix for the action and 
   * broadcast constants of this class, as a String
   */
  public static String getActionPrefix() {
    return C_ACTION_PREFIX;
  }

  /**
   * Set the current playlist.
   * 
   * @param playlist The playlist to set
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Manage the status information for the PlaylistManager
   * using a SharedPreferences file.
   * 
   * @param status The new status
   */
  private void setStatus(PlaylistStatus status) {
    // The field is updated first, so broadcastError and onDestroy see the new status on this
    // instance.
    this.status = status;
    SharedPreferences settings = getSharedPreferences(C_PREFS_NAME, MODE_PRIVATE);
    if(settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString(C_KEY_STATUS, status.name());
        // commit writes synchronously, so the static readers see the new status once this returns.
        editor.commit();
      }
    }
  }

  /**
   * Save data from an existing Playlist object to a new or existing
   * persisted file. This method is called only from
   * {@link #onHandleIntent(Intent) onHandleIntent()}.
   * 
   * @param playlist The Playlist object to save
   * @param filename The filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    
    // A missing playlist or empty filename is reported as ERROR_SAVING before any file work is
    // done.
    if(playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader is built around the given playlist, so that save writes that playlist's data.
    fileHandler = new Playlist.PlaylistLoader(playlist);
    if(fileHandler == null) return;

    try {
      
      fileHandler.save(Audio359418_PlaylistManager.this, filename);
      
      // The success broadcast goes out only after save returns without an IOException.
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(INTENT_ACT_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(C_EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
      
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    
  }

  /**
   * All three status queries read the persisted status, not this instance's field.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio359418_PlaylistManager() {
    // The name is used for the IntentService worker thread.
    super("Audio359418_PlaylistManager");
  }

  @Override
  public void onCreate() {
      
    super.onCreate();
    // Must be set here, before any onHandleIntent call, because every outcome path broadcasts
    // through it.
    broadcaster = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      
    /*
     * The one control Intent that must be processed instantly is
     * INTENT_ACT_CANCEL. Therefore, this custom start handler
     * first treats any cancel intent, then falls back on the default
     * start command handler.
     */
    if(intent != null) {

      if(INTENT_ACT_CANCEL.equals(intent.getAction())) {
        // These steps run at once on the main thread, so a load or expand already running on the
        // worker thread can see the cancellation.
        cancelled = true;
        if(fileHandler != null)
          fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null) expander.cancel();
        // stopSelf ends the service once the queue drains; the cancel intent is still passed on
        // below and is queued, but onHandleIntent does nothing with it.
        stopSelf();
      }

    }
    
    // The default handler queues the intent for onHandleIntent on the worker thread.
    return super.onStartCommand(intent, flags, startId);

  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if(intent == null) return;
    Playlist playlist = null;
    
    final String action = intent.getAction();

    if(INTENT_ACT_LOAD.equals(action)) {
      
      //loading a static playlist:
      
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(C_EXTRA_FILENAME);
      // Used only when the extra is absent: 86400000 ms is 24 hours. newLoadIntent always sends 0,
      // which turns the age check off.
      final long PERSISTENT_AUDIO_PLAYLIST_MAX_AGE_MILLISECS = 86400000;
      final long   maxAgeMillisecs = intent.getLongExtra(C_EXTRA_MAX_AGE_MILLISECS, 
                                                         PERSISTENT_AUDIO_PLAYLIST_MAX_AGE_MILLISECS);

      if(filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Checked after the load, so a cancel takes priority over any stale or not-found result and
      // is reported as CANCELLED_LOADING.
      if(cancelled || fileHandler != null && fileHandler.isCancelled() || 
         expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if(playlist != null) {
        
        if(playlist != null) {
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(INTENT_ACT_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(C_EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(C_EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
          
        }
        
      } else {
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACT_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(C_EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(C_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
        
      }
      
    } else if(INTENT_ACT_EXPAND.equals(action)) {
      
      setStatus(PlaylistStatus.EXPANDING);
      
      /*
       * The resource ids of the string arrays used for expanding
       * the current playlist come with this Intent.
       */

      String filename = null;
      boolean saveAfterExpanding = false;
      
      // Takes one snapshot of the static field, so the whole expand works on the same playlist
      // even if setCurrentPlaylist runs meanwhile.
      final Playlist playlistToExpand = currentPlaylist;
      String playlistId;
      if(playlistToExpand != null) {
        playlistId = playlistToExpand.id;
      } else {
        playlistId = null;
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      final int filesResId = intent.getIntExtra(C_EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(C_EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(C_EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(C_EXTRA_TRACK_TYPES_RES_ID, 0);

      filename = intent.getStringExtra(C_EXTRA_FILENAME);
      // A null filename passes this test, and savePlaylist then reports ERROR_SAVING after the
      // expand has succeeded.
      saveAfterExpanding = (!"".equals(filename) && 
                            intent.getBooleanExtra(C_EXTRA_SAVE_AFTER_EXPANDING, false));

      // A cancel that arrives before this point stops the expand before any resources are read.
      if(cancelled) {
          
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
       
      } else if(playlistToExpand != null) {
  
        Resources resources = this.getResources();

        if(resources != null) {
          
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
          if(expander != null) {
          
            final String[] files = 
              resources.getStringArray(filesResId);
            final String[] titles = 
              resources.getStringArray(titlesResId);
            final String[] descriptions = 
              resources.getStringArray(descriptionsResId);
            final String[] trackTypeNames = 
              resources.getStringArray(trackTypesResId);
            
            // Copies the playback position and modes, so the expanded playlist resumes where the
            // current one stood.
            expander.trackIndex = playlistToExpand.trackIndex;
            expander.positionMillis = playlistToExpand.positionMillis;
            expander.shuffleMode = playlistToExpand.shuffleMode;
            expander.repeatMode = playlistToExpand.repeatMode;

            // Expands with the four resource arrays, then builds the resulting playlist.
            playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
          
          }
        }
      }

      // A cancel during expansion takes priority over any built result.
      if(expander != null && expander.isCancelled()) {

        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;

      } else if(playlist != null) {
        
        setStatus(PlaylistStatus.EXPANDED);
        
        //playlist loaded or created, and must leave this thread
        
        AudioService.onPlaylistExpanded(playlistToExpand);
        
        if(playlist != null) {
          
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(INTENT_ACT_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before the broadcast, so a following
          // save or expand uses it.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(C_EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
          
        }
  
        // Runs after the expanded broadcast, so the status then moves on to SAVING and ends as
        // SAVED or ERROR_SAVING.
        if(saveAfterExpanding) savePlaylist(playlist, filename);
        
      } else {
        
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        
      }
      
    } else if(INTENT_ACT_SAVE.equals(action)) {
      
      // The status is set here and again inside savePlaylist; with no current playlist or no
      // filename it ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);

      savePlaylist(currentPlaylist,
                   intent.getStringExtra(C_EXTRA_FILENAME));
      
    } else if(INTENT_ACT_CANCEL.equals(action)) {
      
      //handled in onStartCommand() above

    }

  }

  @Override
  public void onDestroy() {
      /*
       * Don't tell the loader to cancel if it's trying to save;
       * the user may need the data.
       */
      if(status != PlaylistStatus.SAVING && 
         fileHandler != null && 
         (fileHandler.isRunning() || fileHandler.isSaving()))
        fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      // An expander that is pending or running is cancelled, so the worker thread can stop
      // expanding.
      if(expander != null && (expander.isPending() || expander.isRunning())) 
        expander.cancel();
      // The IntentService teardown in super.onDestroy stops the worker thread.
      super.onDestroy(); //must do this!
    
  }
}
