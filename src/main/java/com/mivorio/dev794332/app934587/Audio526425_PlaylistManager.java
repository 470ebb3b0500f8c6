/*
 * Runs playlist requests on the IntentService worker thread: loading a playlist file, expanding
 * the shared playlist into tracks from string-array resources, and saving the shared playlist to a
 * file. The static sharedPlaylist carries data between requests: successful loads and expansions
 * store their result there, and expand and save read from it. Each step records a PlaylistStatus
 * in memory and in SharedPreferences, so other components can poll it through the static getters,
 * and each outcome is announced by a local broadcast. Cancel requests bypass the queue in
 * onStartCommand and mark the current loader and expander, which the worker checks after the long
 * call returns.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * An IntentService subclass for handling asynchronous requests in order to load, expand,
  * or save a playlist. This service may take a long time to do its work, so these requests are 
  * handled on a worker thread. 
  *
  */
public class Audio526425_PlaylistManager extends IntentService {
	
	/**
	 * Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL", and broadcast names are built from it too; the extra keys below are
	 * separate literals that do not use it.
	 */
	private static final String ACTION_PREFIX																 = "com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.";
	
	public static final String EXTRA_FILENAME 															 	 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_MAX_AGE_MILLISECS 													 	 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_FILES_RES_ID 														 	 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 														 	 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 													 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 													 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING													 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID 															 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS 																 = "com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PREFIX															 = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED 													 = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 												 = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED 													 = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 													 = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR 															 	 = BROADCAST_PREFIX + "ERROR";
	
	private static final String SHARED_PREFS_NAME														 = "com.mivorio.dev794332.app934587.Audio526425.PlaylistManager";
	private static final String SHARED_PREFS_STATUS															 = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker, hence volatile; once
	 * set it stays true for the life of this service instance.
	 */
	private volatile boolean 							cancelled;
	/**
	 * Mirrors the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS, so it
	 * must be set before any broadcast is sent.
	 */
	private volatile PlaylistStatus                     status					 = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent PlaylistFile, whether it was created to load or to save, so that
	 * cancellation and onDestroy can reach the object the worker is using.
	 */
	private volatile Playlist.PlaylistFile         		loader;
	private volatile Playlist.PlaylistBuilder      		expander;
	/**
	 * Static, so the playlist survives between requests and is visible to package code through the
	 * accessors below.
	 */
	private static   Playlist               		    sharedPlaylist;
	
	private LocalBroadcastManager			broadcastManager;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio526425_PlaylistManager() {
		super("Audio526425_PlaylistManager");
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// During a save, loader is the file being written, so it is left alone here; marking it
		// cancelled could interrupt a save that is in progress.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isRunning() || loader.isPending() ) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		
		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here right away instead of being queued for the worker thread
		if ( intent != null ) {
			String action = intent.getAction();
			// IntentService handles one intent at a time, so a queued cancel would only run after
			// the work it is meant to stop; checking here makes it take effect at once.
			if ( (ACTION_PREFIX + "action.CANCEL").equals(action) ) {
				cancelled = true;
				if ( loader != null ) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if ( expander != null ) expander.cancel();
				stopSelf();
	        }
		}
        // Still queues the intent, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, the worker
     * thread for this IntentService will be stopped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if ( intent != null ) {
	        final String action = intent.getAction();

	        if ( (ACTION_PREFIX + "action.LOAD").equals(action) ) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename 	   = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day);
	            // createLoadIntent sends 0, which turns the age check off.
	            final long   maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	            // A null or empty name ends as ERROR_LOADING; a null name is left out of the error
	            // broadcast.
	            if ( filename != null && !"".equals(filename) ) {
		            Playlist p = loadPlaylist(filename, maxAgeMillis);
		            // Any of the three cancellation sources turns the result into
		            // CANCELLED_LOADING, replacing whatever status loadPlaylist set. The expander
		            // check can also see an expander left over from an earlier expand request.
		            if ( !cancelled ) {
		            	if ( loader == null || !loader.isCancelled() ) {
		            		if ( expander == null || !expander.isCancelled() ) {
			            		// A null result means NOT_FOUND, STALE or ERROR_LOADING from
			            		// loadPlaylist, and broadcastNotLoaded passes that status on.
			            		if ( p != null ) {
		            				broadcastLoaded(p, filename);
			            		}
								else {
									broadcastNotLoaded(filename);
								}
				            }
		            		else {
		            			setStatus(PlaylistStatus.CANCELLED_LOADING);
		            			broadcastError(filename, null);
		            		}
		            	}
		            	else {
		            		setStatus(PlaylistStatus.CANCELLED_LOADING);
		            		broadcastError(filename, null);
		            	}
		            }
		            else {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
	            }
	        } 
	        else if ( (ACTION_PREFIX + "action.EXPAND").equals(action) ) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Reading the static once means a concurrent setSharedPlaylist cannot change the
	        	// playlist partway through this request.
	        	Playlist unexpanded       = sharedPlaylist;
	            if ( unexpanded != null ) {
		            Playlist expanded         = null;
	            	String   expandedId 			  = unexpanded.id;
	            	// A missing resource id extra gives 0, which getStringArray rejects by
	            	// throwing Resources.NotFoundException.
	            	int      filesResId 	  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int      titlesResId 	  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int      descrResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int      typesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String   filename      = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty name disables saving, but a null name keeps the flag, and
		            // savePlaylist then rejects it with ERROR_SAVING.
		            boolean  saveAfterExp  = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		            if ( cancelled ) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, unexpanded.id);
		            	return;
		            }
		            else {
		            	if ( unexpanded != null ) {
			            	Resources res = getResources();
				            if ( res != null ) {
				                // Stored in the field so that a cancel arriving during addTracks
				                // or build can reach it. The copied metadata carries over from the
				                // unexpanded playlist.
				                expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
				            	if ( expander != null ) {
				            		String[] files        = res.getStringArray(filesResId);
			            			String[] titles       = res.getStringArray(titlesResId);
				                	String[] descriptions = res.getStringArray(descrResId);
							        String[] trackTypes   = res.getStringArray(typesResId);
							        expander.description = unexpanded.description;
							        expander.author = unexpanded.author;
							        expander.image = unexpanded.image;
							        expander.sourceClassName = unexpanded.sourceClassName;
							        expander.category = unexpanded.category;
							        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
			            		}
				            }
		            	}
		            }
		            
		            // A cancel that comes in while build runs also cancels the expander, so
		            // checking the expander here covers both routes.
		            if ( expander != null && expander.isCancelled() ) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, expandedId);
		            }
		            else {
	            		if ( expanded != null ) {
			            	setStatus(PlaylistStatus.EXPANDED);
			            	// AudioService hears of the result before the broadcast.
			            	// broadcastExpanded then replaces sharedPlaylist, so a later SAVE
			            	// writes the expanded version.
			            	AudioService.onPlaylistExpanded(expanded);		
		            		broadcastExpanded(expanded);	
					        if ( saveAfterExp ) {
					        	// Status moves from EXPANDED to SAVING, then to SAVED or
					        	// ERROR_SAVING, and a second broadcast follows the expanded one.
					        	savePlaylist(expanded, filename);
				            }
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedId);
						}
		            }
	            }
	            else {
	            	// There is no shared playlist to expand, so the error broadcast carries
	            	// neither a filename nor an id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	        } 
	        else if ( (ACTION_PREFIX + "action.SAVE").equals(action) ) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever the static holds at this moment; a null playlist ends as
	        	// ERROR_SAVING.
	        	Playlist playlist = sharedPlaylist;
	            final String filename   =  intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        } 
	        else if ( (ACTION_PREFIX + "action.CANCEL").equals(action) ) {
	        	// Handled in onStartCommand()
	        }
    	}
    } // onHandleIntent
    
    /**
     * Returns the playlist only when the load succeeded and the file is fresh; otherwise it
     * returns null and the status says why. The time is taken before loading, so load time does
     * not count toward the file's age. For example, with timestamp 1,000, current time 90,000,000
     * and a limit of 86,400,000, the age is 89,999,000, so the result is STALE and null. A
     * timestamp in the future gives a negative age, which is also STALE unless the limit is 0 or
     * less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if ( loader != null ) {
	        try {
	        	long currentTime = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if ( !loader.isCancelled() && !loader.hasFailed() ) {
	        		long playlistAge = currentTime - loader.timestamp;
	            	if ( maxAgeMillis <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)) ) {      	
		        		p = loader.toPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		// Only fresh loads reach AudioService. sharedPlaylist is not set here;
		        		// broadcastLoaded sets it, and only when the request was not cancelled.
		        		AudioService.onPlaylistLoaded(p);
	            	} 
	            	else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	        	}
	        	else {
	        		// onHandleIntent reports a cancelled load as CANCELLED_LOADING instead.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}	        	        
	        }
	        catch (FileNotFoundException e) {
	        	// This status reaches listeners through broadcastNotLoaded.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        	p = null;
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	p = null;
	        }
        }
        return p;
    } // loadPlaylist
    
    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
     * error broadcast; on success the early return skips that path.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if ( p != null && filename != null && !"".equals(filename) ) {
    		setStatus(PlaylistStatus.SAVING);
    		// Assigned to loader so that onDestroy, which sees the SAVING status, leaves this save
    		// object alone.
    		loader = new Playlist.PlaylistFile(p);
            if ( loader != null ) {
		        try {
		        	loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		broadcastSaved(filename);
	        		return;
		        }
		        catch (IOException e) {
		        	e.printStackTrace();
		        }
            }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    } // savePlaylist
    
    /**
     * commit writes synchronously, so getStatus called from another component right after this
     * sees the new value. The enum name is what is stored.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString(SHARED_PREFS_STATUS, s.name());
				prefsEditor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			if ( prefs.contains(SHARED_PREFS_STATUS) ) {
				result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }
    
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
    
    /**
     * Passing 0 as the maximum age skips the age check, so any successfully read file counts as
     * FRESH.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, c, Audio526425_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    private void broadcastLoaded(Playlist p, String filename) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishes the loaded playlist for later EXPAND and SAVE requests.
		sharedPlaylist = p;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastNotLoaded(String filename) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason for the failure, as set by loadPlaylist.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastSaved(String filename) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastExpanded(Playlist p) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Null arguments are left out, so receivers must test whether each extra is present.
		i.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Lets callers build action strings such as the prefix plus "action.CANCEL".
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    
}
