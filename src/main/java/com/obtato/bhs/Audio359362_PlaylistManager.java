/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader,
 * rejects it as stale when it is older than the requested age, and otherwise publishes it in the
 * static sharedPlaylist. EXPAND builds a fuller playlist from that shared one plus four
 * string-array resources, and SAVE writes the shared playlist to a file, so both need an earlier
 * LOAD or setSharedPlaylist call. Every step records a PlaylistStatus both in a field and in
 * shared preferences, which the static status helpers read. A CANCEL intent is caught in
 * onStartCommand, ahead of the queue, and flags the running loader or expander.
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

public class Audio359362_PlaylistManager extends IntentService
{
   private static final String SHARED_PREFS_KEY = "com.obtato.bhs.Audio359362.PlaylistManager";
   private static final String ACTION_LOAD = "com.obtato.bhs.Audio359362.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.obtato.bhs.Audio359362.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.obtato.bhs.Audio359362.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.obtato.bhs.Audio359362.PlaylistManager.action.CANCEL";

   /**
    * The broadcast receivers get the filename, the playlist id or the status name through the
    * EXTRA_ keys below, depending on which broadcast is sent.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = "com.obtato.bhs.Audio359362.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obtato.bhs.Audio359362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obtato.bhs.Audio359362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.obtato.bhs.Audio359362.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.obtato.bhs.Audio359362.PlaylistManager.broadcast.ERROR";

   public static final String EXTRA_FILENAME = "com.obtato.bhs.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_STATUS = "com.obtato.bhs.PlaylistManager.extra.STATUS";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Static, so it outlives a single service instance. LOADED and EXPANDED replace it, and EXPAND
    * and SAVE read it as their input.
    */
   private static Playlist sharedPlaylist;
   /**
    * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only onStartCommand sets this, and nothing clears it. After a cancel, every later LOAD or
    * EXPAND handled by the same instance reports a cancellation.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   public Audio359362_PlaylistManager()
   {
      super( "Audio359362_PlaylistManager" );
   }

   /**
    * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
    * use a different prefix.
    */
   public static String getActionPrefix()
   {
      return "com.obtato.bhs.Audio359362.PlaylistManager.";
   }

   static Intent buildLoadIntent( Context context, String filename )
   {
      // The explicit component makes the system start this service, and onHandleIntent then
      // chooses the LOAD branch by the action string.
      Intent intent = new Intent( ACTION_LOAD, null, context, Audio359362_PlaylistManager.class );
      intent.putExtra( EXTRA_FILENAME, filename );
      // Always load regardless of age.
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
      return ( intent );
   }

   static PlaylistStatus getStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Reads the persisted status rather than an instance field, so callers get an answer even
      // when no service instance is running.
      SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS_KEY, MODE_PRIVATE );
      if( prefs != null && prefs.contains( "STATUS" ) )
         status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
      return ( status );
   }

   static Playlist getSharedPlaylist()
   {
      return ( sharedPlaylist );
   }

   static void setSharedPlaylist( Playlist playlist )
   {
      sharedPlaylist = playlist;
   }

   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
   }

   static boolean isExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return ( status == PlaylistStatus.EXPANDING );
   }

   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy()
   {
      // If we're currently saving, don't bother canceling it.
      if( status != PlaylistStatus.SAVING )
      {
         // A loader flagged as saving is spared only while the status is SAVING. Cancelling is
         // done by setting its state field directly, the same way onStartCommand does it.
         if( loader != null && ( loader.isRunning() || loader.isSaving() ) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // The expander is cancelled whatever the status is, if it is still running or pending.
      if( expander != null && ( expander.isRunning() || expander.isPending() ) )
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      if( intent != null )
      {
         final String action = intent.getAction();

         if( ACTION_LOAD.equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // When the extra is absent, stale files are rejected after 86,400,000 ms, which is 24
            // × 60 × 60 × 1000, one day. buildLoadIntent passes 0, which disables the age check.
            final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

            if( filename != null && !"".equals( filename ) )
            {
               Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

               // A cancel can arrive through the flag, through the loader's state, or through an
               // expander left from an earlier EXPAND. Any one of them turns the result into
               // CANCELLED_LOADING, even when a playlist was built.
               if( !cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled() ) )
               {
                  if( playlist != null )
                  {
                     if( playlist != null )
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The shared playlist is replaced before the broadcast goes out, so a
                        // receiver that reacts by calling getSharedPlaylist sees the new one.
                        setSharedPlaylist( playlist );
                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                     }
                  }
                  else
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                     broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                     // Here status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
                     // ERROR_LOADING, so receivers can tell why nothing was loaded.
                     broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                     broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                     broadcastManager.sendBroadcast( broadcastIntent );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
         }
         else if( ACTION_EXPAND.equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            Playlist playlist = sharedPlaylist;
            Playlist expandedPlaylist = null;
            if( playlist != null )
            {
               // Each of the four array IDs has to be supplied. The default of 0 is not a valid
               // resource ID, and getStringArray throws Resources.NotFoundException for it.
               int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
               int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
               int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
               int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
               final String filename = intent.getStringExtra( EXTRA_FILENAME );
               // "".equals is false for null, so a null filename with the flag set still asks for
               // a save. savePlaylist then rejects it and reports ERROR_SAVING.
               boolean saveAfterExpanding = ( !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

               if( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlist.id );
                  return;
               }
               else if( playlist != null )
               {
                  Resources resources = getResources();
                  if( resources != null )
                  {
                     // Stored in the field so that onStartCommand and onDestroy can cancel it from
                     // the main thread while expand runs here.
                     expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
                     if( expander != null )
                     {
                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes = resources.getStringArray( trackTypesResId );
                        expander.description = playlist.description;
                        expander.artist = playlist.artist;
                        expander.genre = playlist.genre;
                        expander.coverArt = playlist.coverArt;
                        // Metadata from the loaded playlist is copied before expand, so the built
                        // playlist keeps the same id, title, description, artist, genre and cover
                        // art.
                        expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
                     }
                  }
               }

               // The expander stays null only when getResources returned null. In that case
               // expandedPlaylist is also null, and the else branch reports ERROR_EXPANDING.
               if( expander != null && expander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlist.id );
               }
               else
               {
                  if( expandedPlaylist != null )
                  {
                     setStatus( PlaylistStatus.EXPANDED );
                     // AudioService is notified before the shared playlist is swapped and before
                     // any save, and it is handed the playlist that was expanded, not the new one.
                     AudioService.onPlaylistExpanded( playlist );
                     if( expandedPlaylist != null )
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        setSharedPlaylist( expandedPlaylist );
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                     }
                     if( saveAfterExpanding )
                     {
                        savePlaylist( expandedPlaylist, filename );
                     }
                  }
                  else
                  {
                     setStatus( PlaylistStatus.ERROR_EXPANDING );
                     broadcastError( null, playlist.id );
                  }
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
         }
         else if( ACTION_SAVE.equals( action ) )
         {
            setStatus( PlaylistStatus.SAVING );
            Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // No age or cancel check applies here. A null shared playlist or an empty filename
            // turns into ERROR_SAVING inside savePlaylist.
            savePlaylist( playlist, filename );
         }
         else if( ACTION_CANCEL.equals( action ) )
         {
            // Cancellation is handled in onStartCommand().
         }
      }
   }

   /**
    * This runs on the main thread as each intent arrives. onHandleIntent runs later on the worker,
    * so a cancel handled here can stop a job the worker is already running.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      // Capture the cancel action here so we can exit ASAP and not start another intent.
      if( intent != null )
      {
         String action = intent.getAction();
         if( ACTION_CANCEL.equals( action ) )
         {
            // Attempt to cancel whatever we're doing.
            cancelled = true;
            if( loader != null )
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if( expander != null )
               expander.cancel();
            // The cancel intent still goes to super below, so it is queued like any other and
            // reaches onHandleIntent, which does nothing with it.
            stopSelf();
         }
      }
      return ( super.onStartCommand( intent, flags, startId ) );
   }

   private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
   {
      Playlist playlist = null;
      // Assigned to the field before load, so a cancel arriving from the main thread can reach
      // this loader mid-load.
      loader = new Playlist.PlaylistLoader();
      if( loader != null )
      {
         try
         {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long time = System.currentTimeMillis();
            loader.load( this, filename );

            // On a cancel without a failure the status stays LOADING here. The caller's cancel
            // check then sets CANCELLED_LOADING.
            if( loader.isCancelled() || loader.hasFailed() )
            {
               // Loading did not finish.
               playlist = null;
               if( loader.hasFailed() )
                  setStatus( PlaylistStatus.ERROR_LOADING );
            }
            else
            {
               long playlistAge = ( time - loader.timestamp );

               // A negative age, meaning a timestamp later than now, counts as stale too. For
               // example, with a maxAge of 86,400,000 and a timestamp 90,000,000 ms old, the age
               // exceeds the limit and null is returned with STALE.
               if( maxAgeMillisecs > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillisecs ) )
               {
                  setStatus( PlaylistStatus.STALE );
                  playlist = null;
               }
               else
               {
                  playlist = loader.build( this );
                  setStatus( PlaylistStatus.FRESH );
                  AudioService.onPlaylistLoaded( playlist );
               }
            }
         }
         catch( FileNotFoundException e )
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch( IOException e )
         {
            e.printStackTrace();
            playlist = null;
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }
      return ( playlist );
   }

   private void savePlaylist( Playlist playlist, final String filename )
   {
      boolean fileSaved = false;
      if( playlist != null && filename != null && !"".equals( filename ) )
      {
         setStatus( PlaylistStatus.SAVING );
         // The loader field now holds a saving loader, so onDestroy sees isSaving and, while the
         // status is SAVING, leaves it alone.
         loader = new Playlist.PlaylistLoader( playlist );
         if( loader != null )
         {
            try
            {
               loader.save( this, filename );
               setStatus( PlaylistStatus.SAVED );
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
               broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
               broadcastIntent.putExtra( EXTRA_FILENAME, filename );
               broadcastManager.sendBroadcast( broadcastIntent );
               fileSaved = true;
            }
            catch( IOException e )
            {
               e.printStackTrace();
            }
         }
      }
      // A single flag covers every failure path: bad arguments, a null loader and an IOException
      // all end in ERROR_SAVING and an error broadcast.
      if( !fileSaved )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
   }

   private void setStatus( PlaylistStatus status )
   {
      // The field is set first because broadcastError reads status.name() from it right after this
      // call.
      this.status = status;
      SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_KEY, MODE_PRIVATE );
      if( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         if( editor != null )
         {
            editor.putString( "STATUS", status.name() );
            // commit writes synchronously, so getStatus called from another component right after
            // this returns sees the new value.
            editor.commit();
         }
      }
   }

   private void broadcastError( String filename, String playlistId )
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction( BROADCAST_ERROR );
      broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
      // The status sent here is the one set just before the call, such as CANCELLED_EXPANDING or
      // ERROR_SAVING, and it lets receivers of the single ERROR broadcast tell the causes apart.
      broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
      if( filename != null )
         broadcastIntent.putExtra( EXTRA_FILENAME, filename );
      if( playlistId != null )
         broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      broadcastManager.sendBroadcast( broadcastIntent );
   }
}
