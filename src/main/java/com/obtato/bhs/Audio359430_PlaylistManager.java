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
 * A queued worker service: LOAD, EXPAND and SAVE intents run one at a time on a single background
 * thread. CANCEL is acted on immediately in onStartCommand.
 */
public class Audio359430_PlaylistManager extends IntentService
{
    public static String getActionPrefix()
        {
            return "com.obtato.bhs.Audio359430.PlaylistManager.";
        }

        /** The Broadcast manager, used to broadcast local playlist intents to the AudioService intent receiver etc. **/
    private LocalBroadcastManager broadcastManager;

    /** Status of previous action, or of current action if that action is running asynchronously. **/
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /** Loads a playlist from a file or saves it to one. Allows us to cancel that operation if instructed. **/
        private volatile Playlist.PlaylistLoader loader;

        /** Cancel main operation in progress? **/
        private volatile boolean cancelled;
        
        /** Expands out a short playlist into a large one in memory. Allows us to cancel that operation if instructed. **/
        private volatile Playlist.PlaylistExpander expander;

        /** The last playlist to be loaded, expanded or set. **/
    private static Playlist currentPlaylist;

        /** Get the last recorded status of the Playlist Manager. Defaults to UNKNOWN if the status could not be retrieved. **/
        static PlaylistStatus readStatus(ContextWrapper cw)
        {
            PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

            // Reads state persisted by setStatus. This lets other components query the status
            // without binding to the service.
            SharedPreferences prefs = cw.getSharedPreferences("com.obtato.bhs.Audio359430.PlaylistManager", Context.MODE_PRIVATE);

            if (prefs == null)
    		{
    			return defaultStatus;
    		}

    		if (!prefs.contains("STATUS"))
    		{
    			return defaultStatus;
    		}

    		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

    		// valueOf throws IllegalArgumentException if the stored name is not a current
    		// PlaylistStatus constant.
    		return PlaylistStatus.valueOf(statusName);
        }

        /** Is the Playlist Manager currently in the process of expanding a playlist? **/
        static boolean isExpanding(ContextWrapper cw)
        {
            return (readStatus(cw) == PlaylistStatus.EXPANDING);
        }

        /** Is the Playlist Manager currently in the process of loading an unexpanded playlist from a file? **/
        static boolean isLoading(ContextWrapper cw)
        {
            PlaylistStatus status = readStatus(cw);

            // EXPANDING also counts as loading here.
            return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        /** Is the Playlist Manager currently in the process of saving a playlist to a file? **/
        static boolean isSaving(ContextWrapper cw)
        {
            PlaylistStatus status = readStatus(cw);

            // EXPANDING also counts as saving here, since an expansion may end with a save.
            return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

	public Audio359430_PlaylistManager()
	{
		super("Audio359430_PlaylistManager");
	}

	/**
	 * Create an Intent that may be sent to the PlaylistManager's onHandleIntent() method to load a playlist from a file.
	 * 
	 * @param filename File name of the playlist file to be loaded.
	 * @return The load intent, with no maximum file age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.obtato.bhs.Audio359430.PlaylistManager.action.LOAD", null, context, Audio359430_PlaylistManager.class);

		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	/**
	 * Load a playlist from a file.
	 * @param filename File name of the playlist file to be loaded.
	 * @param maxAgeMillisecs Max age in milliseconds for a playlist file. If the file is of greater age, it will not be used.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)		
	{
		Playlist p = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				long startTimeMillisecs = System.currentTimeMillis();
				
				this.loader.load(this, filename);

				// If loading has been cancelled or has failed, don't bother doing anything else
				if (this.loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}

				// Have we got too old a playlist file?
				long intervalSinceSaved = startTimeMillisecs - loader.timestamp;

				// A maxAgeMillisecs of 0 or less disables the check. A negative interval means the
				// saved time is after the load began, so the file is also treated as stale; e.g. a
				// max age of 86,400,000 with a file saved 90,000,000 ms earlier gives STALE.
				if (maxAgeMillisecs > 0 && (intervalSinceSaved < 0 || intervalSinceSaved > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return p;
				}

				p = this.loader.build(this);
				
				setStatus(PlaylistStatus.FRESH);

		        AudioService.onPlaylistLoaded(p);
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

		return p;
	}


	/** Save a playlist to a file. **/	
	private void savePlaylist(Playlist p, String filename)	
	{
		if (p != null && filename != null && !"".equals(filename)) 
		{
			// The status is set only once the arguments pass this check. Invalid arguments skip
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(p);			
			
			if (this.loader == null)		    
			{
				return;
			}

                try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Tell the audio service that we've successfully saved the playlist.
				    Intent savedIntent = new Intent();
				    savedIntent.setAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                savedIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);

				    broadcastManager.sendBroadcast(savedIntent);

                    return;

				}
				catch (IOException e)
				{
                    e.printStackTrace();
				}
		}

		// Reached both for invalid arguments and after an IOException. A successful save returns
		// early and never gets here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Return the playlist that was most recently loaded, expanded or set. **/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Set the current playlist. **/
	static void setCurrentPlaylist(Playlist p)
	{
	    currentPlaylist = p;
	}



	/**
	 * When the service is created, get the local broadcast manager.
	 */	
	@Override
	public void onCreate()
	{
		super.onCreate();

        broadcastManager= LocalBroadcastManager.getInstance(this);
	}
		
	/**
	 * When the service is destroyed, cancel any loading or expanding still in progress (but not saving).
	 */	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, so the file is not left half-written. Loader
		// cancellation is skipped while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING)
		{			
			if (loader != null && (loader.isRunning() || loader.isSaving()))
			{
			    // Cancelling works by setting the loader's state field directly, the same way as
			    // in onStartCommand.
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

	    if (expander != null && (expander.isRunning() || expander.isPending()))
	    {
	        expander.cancel();
	    }
	    
		super.onDestroy();
	}

	/**
	 * Handles cancel requests immediately, then lets the super class trigger processing via the onHandleIntent() method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// If the playlist manager has been told to cancel, stop any loading or expansion in progress and stop the service.
		if (intent != null)
		{
			String action = intent.getAction();

	        // This runs on the main thread before the intent is queued, so it can reach work
	        // already running on the worker thread. The CANCEL intent still reaches onHandleIntent
	        // later, where it does nothing.
	        if ("com.obtato.bhs.Audio359430.PlaylistManager.action.CANCEL".equals(action))
		    {
			    // The cancelled flag is never reset, so every later intent handled by this service
			    // instance also sees itself as cancelled.
			    this.cancelled = true;

	 	        if (loader != null) {
	 	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	 	        }
	            if (expander != null) {
	            	expander.cancel();
	            }

	            // stopSelf() ends the service after the worker queue drains, which also triggers
	            // the cancellation in onDestroy.
	            this.stopSelf();

		    }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 * When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.obtato.bhs.Audio359430.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to one day (1000*60*60*24 = 86,400,000 ms), but
				// createLoadIntent always puts 0, which turns the age check off.
				final long   maxAgeMillisecs = intent.getLongExtra("com.obtato.bhs.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); 

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist from the playlist file.
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				
				// We've been told to cancel the playlist load.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
					return;
				}
				
				if (p != null)
				{
    	            // Tell the audio service that we've successfully loaded the playlist.
    	            if (p != null)
    	            {
    				    Intent broadcastIntent = new Intent();
    				    broadcastIntent.setAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_LOADED");
    				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// currentPlaylist is replaced only after a load succeeds and was not
    					// cancelled. Failed loads leave the previous playlist in place.
    					currentPlaylist = p;
                        broadcastIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);
    					broadcastIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID", p.id);

    				    broadcastManager.sendBroadcast(broadcastIntent);
    	            }
				}
				// Otherwise, error loading playlist.
				else
				{
    	            // Tell the audio service that we've *not* successfully loaded the playlist.
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status sent here is the one loadPlaylist left behind: STALE, NOT_FOUND
				    // or ERROR_LOADING.
				    broadcastIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);

				    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.obtato.bhs.Audio359430.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand the current playlist.
				Playlist p = null;
				
				setStatus(PlaylistStatus.EXPANDING);

				// This local copy shadows the static field, so every read below sees the playlist
				// as it was when expansion started.
				Playlist currentPlaylist = Audio359430_PlaylistManager.getCurrentPlaylist();

	            if (currentPlaylist == null)
			    {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
				    return;
			    }

				final String playlistId           = currentPlaylist.id;
                // Missing resource IDs default to 0. getStringArray(0) throws
                // Resources.NotFoundException, which nothing here catches.
                final int    filesResId           = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.FILES_RES_ID", 0);
				final int    titlesResId          = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int    descriptionsResId    = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int    trackTypesResId      = intent.getIntExtra("com.obtato.bhs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename             = intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME");
                // A null filename still passes this test, since only the empty string is rejected.
                // savePlaylist then rejects null and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding  = (!"".equals(filename) && intent.getBooleanExtra("com.obtato.bhs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));


                // We've been told to cancel the playlist expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

				if (currentPlaylist != null)
				{
		            final Resources resources = this.getResources();
					
					if (resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						
						if (this.expander != null)
						{				
							final String[] filenames        = resources.getStringArray(filesResId);
							final String[] titles           = resources.getStringArray(titlesResId);
							final String[] descriptions     = resources.getStringArray(descriptionsResId);
							final String[] trackTypes       = resources.getStringArray(trackTypesResId);

							this.expander.description = currentPlaylist.description;
			                this.expander.artist = currentPlaylist.artist;
			                this.expander.genre = currentPlaylist.genre;
			                this.expander.coverArt = currentPlaylist.coverArt;
			                
                             p = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If expanding has been cancelled, don't bother doing anything else
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
					return;
				}

                if (p != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

    			    // Tell the audio service which playlist has just been expanded.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    // Tell the audio service that we've successfully expanded the playlist.
                    if (p != null)
                    {
            		    Intent broadcastIntent = new Intent();
            		    broadcastIntent.setAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
    					Audio359430_PlaylistManager.currentPlaylist = p;
    					broadcastIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID", p.id);

            		    broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Once playlist has been expanded, save it to the given file.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(p, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

			}
			else if ("com.obtato.bhs.Audio359430.PlaylistManager.action.SAVE".equals(action))
			{			   
			    setStatus(PlaylistStatus.SAVING);

		        savePlaylist(currentPlaylist, intent.getStringExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME"));

			}
			else if ("com.obtato.bhs.Audio359430.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/** Update the (volatile and persistent) playlist status. **/
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// The preferences file name must match the one in readStatus, or the static status queries
		// will not see what is written here.
		SharedPreferences prefs = this.getSharedPreferences("com.obtato.bhs.Audio359430.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs == null)
		{
			return;
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();

		if (prefsEditor == null)
		{
			return;
		}

		prefsEditor.putString("STATUS", status.name());
		// commit() writes synchronously on the worker thread, so the status is on disk before any
		// broadcast that follows. Other components may call readStatus in response to that
		// broadcast.
		prefsEditor.commit();
	}

    /** Broadcast a playlist manager error, with the current status and, if known, the file name and playlist ID. **/
    private void broadcastError(String filename, String playlistID)
    {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.obtato.bhs.Audio359430.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus last recorded, so callers must set the error
        // status before calling this.
        errorIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.FILENAME", filename);
        }
		if (playlistID != null)
		{
		    errorIntent.putExtra("com.obtato.bhs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

		broadcastManager.sendBroadcast(errorIntent);
    }
}
